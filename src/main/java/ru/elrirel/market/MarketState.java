/*
 * Holds the whole persisted market as an immutable value: lots for sale, per-station treasuries,
 * base values and current prices keyed by valuation, trade, stock and receipt histories, and
 * per-player notices. The compact constructor validates the schema and copies every collection, so
 * each change builds a new state. Lot and Notice follow the same rule and return new instances
 * from their update methods, and withNotices swaps only the notices map.
 */
package ru.elrirel.market;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.elrirel.economy.Coins;

public record MarketState(int schema, long sequence, long pricedAt, List<Lot> lots, Map<String, Long> treasuries,
                          Map<String, Long> bases, Map<String, Long> prices, List<Trade> trades, List<Stock> stocks,
                          List<Receipt> receipts, Map<UUID, Notice> notices) {
    public MarketState {
        // Only schema 1 is accepted; any other number fails construction, including when a stored
        // file is loaded.
        if (schema != 1 || sequence < 0 || pricedAt < 0) throw new IllegalArgumentException("Invalid market schema");
        // The copyOf calls make every collection unmodifiable and reject a null collection,
        // element, key or value.
        lots = List.copyOf(lots); treasuries = Map.copyOf(treasuries); bases = Map.copyOf(bases);
        prices = Map.copyOf(prices); trades = List.copyOf(trades); stocks = List.copyOf(stocks);
        receipts = List.copyOf(receipts); notices = Map.copyOf(notices);
        // Duplicate lot ids are caught by comparing the distinct id count with the list size.
        if (treasuries.values().stream().anyMatch(v -> v < 0) || prices.values().stream().anyMatch(v -> v < 1)
                || lots.stream().map(Lot::id).distinct().count() != lots.size()) throw new IllegalArgumentException("Invalid market data");
    }

    /**
     * A listing for one item at one station; revision rises by one on every derived copy, and an
     * eligibleSince of 0 means the lot is not eligible.
     */
    public record Lot(UUID id, UUID seller, String station, String item, String valuation, long base,
                      int maxStack, int quantity, long price, long revision, long queue, long eligibleSince) {
        public Lot {
            if (id == null || seller == null || station == null || item == null || valuation == null
                    || base < 0 || maxStack < 1 || quantity < 1 || price < 1 || revision < 0
                    || queue < 0 || eligibleSince < 0) {
                throw new IllegalArgumentException("Invalid market lot");
            }
        }

        // Eligible when the base value is known and the asking price is at most twice it.
        public boolean eligible() {
            // The base <= Long.MAX_VALUE / 2 guard stops base * 2 from overflowing; with base 100,
            // prices up to 200 are eligible.
            return base > 0 && base <= Long.MAX_VALUE / 2 && price <= base * 2;
        }

        /**
         * Copies the lot with a new quantity; count must be at least 1 or the constructor throws,
         * so a sold-out lot has to be removed rather than given 0.
         */
        public Lot remaining(int count) {
            return new Lot(id, seller, station, item, valuation, base, maxStack, count, price, revision + 1, queue, eligibleSince);
        }

        /**
         * Eligibility is tested with the new price. eligibleSince is kept if the lot was already
         * eligible, set to now if it just became eligible, and set to 0 otherwise. Example: base
         * 100, old price 250, new price 180 sets eligibleSince to now.
         */
        public Lot reprice(long price, long queue, long now) {
            boolean becomesEligible = base > 0 && base <= Long.MAX_VALUE / 2 && price <= base * 2;
            return new Lot(id, seller, station, item, valuation, base, maxStack, quantity, price, revision + 1, queue,
                    becomesEligible ? (eligible() ? eligibleSince : now) : 0);
        }

        /**
         * Converts the lot into the matching engine's offer, carrying queue and revision along
         * with quantity and price.
         */
        public MarketMatching.Offer offer() {
            return new MarketMatching.Offer(id, seller, station, quantity, price, queue, revision);
        }
    }

    public record Trade(UUID operation, long at, String valuation, UUID buyer, UUID seller, int quantity, long goods) {}
    public record Stock(long at, String valuation, long count) {}
    public record Receipt(UUID id, UUID actor, long at, String action, String item, int quantity, long goods, long shipping) {}
    /**
     * Running sale totals for one player; after announcement, new amounts collect in the queued
     * fields so the announced figures stay fixed.
     */
    public record Notice(UUID id, long quantity, long coins, boolean announced,
                         long queuedQuantity, long queuedCoins) {
        public Notice(long quantity, long coins) { this(UUID.randomUUID(), quantity, coins, false, 0, 0); }

        /**
         * Adds to the visible totals before announcement and to the queued totals after it,
         * summing with Coins.add.
         */
        public Notice add(long count, long money) {
            return announced
                    ? new Notice(id, quantity, coins, true, Coins.add(queuedQuantity, count), Coins.add(queuedCoins, money))
                    : new Notice(id, Coins.add(quantity, count), Coins.add(coins, money), false, 0, 0);
        }

        public Notice announce() { return new Notice(id, quantity, coins, true, queuedQuantity, queuedCoins); }

        /**
         * Returns null when queuedQuantity is 0, otherwise a fresh unannounced notice with a new
         * id that holds the queued totals.
         */
        public Notice acknowledge() {
            return queuedQuantity == 0 ? null : new Notice(queuedQuantity, queuedCoins);
        }
    }

    public static MarketState empty(long now) {
        // Starts at sequence 0 with pricedAt set to now and every collection empty.
        return new MarketState(1, 0, now, List.of(), Map.of(), Map.of(), Map.of(), List.of(), List.of(), List.of(), Map.of());
    }

    /**
     * A base of 0 yields 0; otherwise the stored price, falling back to the base when none is
     * recorded, so base 50 with no price gives 50.
     */
    public long recommendation(String valuation, long base) {
        return base == 0 ? 0 : prices.getOrDefault(valuation, base);
    }

    /**
     * A station with no entry has 0 coins.
     */
    public long treasury(String station) { return treasuries.getOrDefault(station, 0L); }

    public MarketState withNotices(Map<UUID, Notice> next) {
        return new MarketState(schema, sequence, pricedAt, lots, treasuries, bases, prices, trades, stocks, receipts, next);
    }
}
