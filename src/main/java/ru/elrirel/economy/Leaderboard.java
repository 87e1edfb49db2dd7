/*
 * Orders accounts by balance, highest first, breaking ties by case-insensitive name and then by
 * id. It assigns standard competition ranks: equal balances share a rank, and the next distinct
 * balance takes its position, so balances 50, 50, 20 rank 1, 1, 3.
 */
package ru.elrirel.economy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class Leaderboard {
    public record Account(UUID id, String name, long balance) {}

    public record Entry(UUID id, String name, long balance, int rank) {}

    private Leaderboard() {}

    public static List<Entry> rank(List<Account> accounts) {
        List<Account> sorted = accounts.stream()
                .sorted(Comparator.comparingLong(Account::balance).reversed()
                        .thenComparing(Account::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(Account::id))
                .toList();
        var result = new ArrayList<Entry>();
        // Starts at -1, below any valid balance, so the first account always opens rank 1.
        long previous = -1;
        int rank = 0;
        for (int i = 0; i < sorted.size(); i++) {
            Account account = sorted.get(i);
            // Checked after sorting, so a negative balance fails the whole call and no list is
            // returned.
            if (account.balance() < 0) throw new IllegalArgumentException("Negative balance");
            if (account.balance() != previous) rank = i + 1;
            previous = account.balance();
            result.add(new Entry(account.id(), account.name(), account.balance(), rank));
        }
        return List.copyOf(result);
    }
}
