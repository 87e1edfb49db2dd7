/*
 * Holds each player's coin balance and the set of one-time award keys they have received, as an
 * immutable State persisted to elrirel/wallets.json under the world folder. Each change builds a
 * new State, writes it through the world transaction store, and swaps it in only after the write
 * returns. transfer, encode and publish split that cycle for callers that commit several files
 * themselves: they compute a State, encode it into their own transaction, then publish it.
 */
package ru.elrirel.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class WalletStore {
    public static final long MAX_BALANCE = Long.MAX_VALUE;
    /**
     * Longs are read through BigDecimal.longValueExact, so fractional or out-of-range numbers in
     * the file raise an error instead of being rounded or truncated.
     */
    private static final Gson JSON = new GsonBuilder()
            .registerTypeAdapter(Long.class, (JsonDeserializer<Long>) (value, type, context) ->
                    new BigDecimal(value.getAsString()).longValueExact())
            .setPrettyPrinting().create();
    private final Path file;
    private State state;
    private final WorldTransactionStore transactions;

    /**
     * Each State holds copied, unmodifiable maps; awards is null only for schema 1 files.
     */
    public record State(int schemaVersion, Map<UUID, Long> balances,
            Map<UUID, Set<String>> awards) {
        public State {
            if (balances != null) balances = Map.copyOf(balances);
            if (awards != null) awards = Map.copyOf(awards);
        }
    }

    public WalletStore(Path world) throws IOException {
        this(world, new WorldTransactionStore(world));
    }

    public WalletStore(Path world, WorldTransactionStore transactions) throws IOException {
        this.transactions = transactions;
        // Recovery on the transaction store runs before the wallet file is read, so the read sees
        // its outcome.
        transactions.recover();
        this.file = world.resolve("elrirel/wallets.json");
        try {
            // A missing file starts an empty schema 2 store.
            this.state = Files.exists(file) ? JSON.fromJson(Files.readString(file), State.class) : new State(2, Map.of(), Map.of());
            // Schema 1 may omit awards; schema 2 must carry them.
            if (state == null || (state.schemaVersion != 1 && state.schemaVersion != 2) || state.balances == null
                    || state.schemaVersion == 2 && state.awards == null)
                throw new IllegalArgumentException("Invalid wallet schema");
            state.balances.forEach((id, amount) -> {
                if (id == null || amount == null || amount < 0)
                    throw new IllegalArgumentException("Invalid wallet balance");
            });
            var awards = new HashMap<UUID, Set<String>>();
            if (state.awards != null) state.awards.forEach((id, values) -> {
                if (id == null || values == null || values.stream().anyMatch(value -> value == null || value.isBlank()))
                    throw new IllegalArgumentException("Invalid wallet awards");
                awards.put(id, Set.copyOf(values));
            });
            // Whatever was read is rebuilt in memory as schema 2, and a schema 1 file gets an
            // empty award map.
            state = new State(2, Map.copyOf(state.balances), Map.copyOf(awards));
        } catch (RuntimeException error) {
            // Any parse or validation error becomes an IOException, so startup fails instead of
            // starting over with zero balances.
            throw new IOException("Invalid wallet store; refusing to reset balances", error);
        }
    }

    public long balance(UUID account) {
        // Accounts with no entry have a balance of 0; a null account throws.
        return state.balances.getOrDefault(Objects.requireNonNull(account), 0L);
    }

    public void credit(UUID account, long amount) throws IOException {
        if (amount <= 0) throw new IllegalArgumentException("Coin amount must be positive");
        long before = balance(account);
        // Overflow is checked by subtraction, e.g. a balance of Long.MAX_VALUE - 5 rejects an
        // amount of 6.
        if (amount > Long.MAX_VALUE - before) throw new IllegalArgumentException("Wallet limit exceeded");
        commit(account, before + amount, state.awards);
    }

    public boolean creditOnce(UUID account, String award, long amount) throws IOException {
        Objects.requireNonNull(account);
        if (award == null || award.isBlank() || amount <= 0)
            throw new IllegalArgumentException("Invalid award");
        // Returns false without writing when the award key is already recorded for this account.
        if (state.awards.getOrDefault(account, Set.of()).contains(award)) return false;
        long before = balance(account);
        if (amount > Long.MAX_VALUE - before) throw new IllegalArgumentException("Wallet limit exceeded");
        var awards = new HashMap<>(state.awards);
        var received = new HashSet<>(awards.getOrDefault(account, Set.of()));
        received.add(award);
        awards.put(account, Set.copyOf(received));
        // The new balance and the updated award set go into one commit, so a credit is never saved
        // without its award mark, or the reverse.
        commit(account, before + amount, Map.copyOf(awards));
        return true;
    }

    public void debit(UUID account, long amount) throws IOException {
        if (amount <= 0) throw new IllegalArgumentException("Coin amount must be positive");
        long before = balance(account);
        if (amount > before) throw new IllegalArgumentException("Not enough coins");
        commit(account, before - amount, state.awards);
    }

    private void commit(UUID account, long balance, Map<UUID, Set<String>> awards)
            throws IOException {
        var balances = new HashMap<>(state.balances);
        // Zero balances are dropped from the map, so the file lists only accounts holding coins;
        // balance still reports 0 for them.
        if (balance == 0) balances.remove(account);
        else balances.put(account, balance);
        State next = new State(2, Map.copyOf(balances), awards);
        // Each write uses a fresh transaction id; if it throws, the in-memory state stays as it
        // was.
        transactions.commit(UUID.randomUUID(),
                Map.of(WorldTransactionStore.File.WALLETS, encode(next)), null, null);
        this.state = next;
    }

    public State snapshot() {
        return state;
    }

    /**
     * Pretty-printed JSON with a trailing newline, encoded as UTF-8.
     */
    public byte[] encode(State value) {
        return (JSON.toJson(value) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    public void publish(State value) {
        // Replaces the in-memory state without writing anything; persisting it is left to the
        // caller.
        this.state = value;
    }

    /**
     * Applies signed deltas to a copy of the balances and returns the resulting State without
     * saving or publishing it; a failure on any account throws and leaves the stored state
     * untouched.
     */
    public State transfer(Map<UUID, Long> changes) {
        var balances = new HashMap<>(state.balances);
        changes.forEach((account, delta) -> {
            long before = balances.getOrDefault(account, 0L);
            try {
                long after = Math.addExact(before, delta);
                // A change that would take a balance below zero is refused, e.g. a balance of 10
                // with a delta of -15.
                if (after < 0) throw new IllegalArgumentException("Недостаточно монет");
                if (after == 0) balances.remove(account);
                else balances.put(account, after);
            } catch (ArithmeticException overflow) {
                // Overflow from Math.addExact is reported as an IllegalArgumentException, like the
                // other rejections.
                throw new IllegalArgumentException("Сделка превысила предел монет в кошельке получателя", overflow);
            }
        });
        // Award sets carry over unchanged.
        return new State(2, balances, state.awards);
    }

}
