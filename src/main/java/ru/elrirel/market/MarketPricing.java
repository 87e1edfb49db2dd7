/*
 * Recomputes recommended prices at most once an hour from recent trades and a time-weighted
 * history of eligible stock. demand() measures net buying, integral() gives stock-time over the
 * last day, and price() moves each price by one step within bounds set by its basis.
 * stockChanged() and prune() keep the stock history short while preserving the value at the start
 * of the day window.
 */
package ru.elrirel.market;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Deterministic price recommendations. */
public final class MarketPricing {
	private MarketPricing() {
	}
	public static final long HOUR = 3_600_000L;
	public static final long DAY = 86_400_000L;

	public static long price(long basis, long previous, long sales24, long sales1, BigInteger stockIntegral, long coveredLots, long deadLots) {
		if (basis < 1 || basis > Long.MAX_VALUE / 2 || previous < 1) throw new IllegalArgumentException("Invalid recommendation");
		// The floor is ceil(basis/2) and the ceiling is basis×2; the basis guard keeps the
		// doubling from overflowing.
		long floor = basis / 2 + basis % 2;
		long ceiling = basis * 2;
		long step = Math.max(1, previous / 10);
		BigInteger capacity = BigInteger.valueOf(sales24).multiply(BigInteger.valueOf(DAY));
		// Raises only with sales in both the day and the hour, stock-time below a day of sales,
		// and fewer eligible units than day sales.
		if (sales24 <= 0 || sales1 <= 0 || stockIntegral.compareTo(capacity) >= 0 || coveredLots >= sales24) {
			// Lowers only when both stock-time exceeds three days of sales and day-old units
			// exceed three times day sales; otherwise the price holds.
			if (stockIntegral.compareTo(capacity.multiply(BigInteger.valueOf(3))) <= 0 || BigInteger.valueOf(deadLots).compareTo(BigInteger.valueOf(sales24).multiply(BigInteger.valueOf(3))) <= 0) return previous;
			return Math.max(floor, previous - step);
		}
		// For example, basis 100 and previous 100 give step 10, so 110 on a raise or 90 on a
		// lower.
		return Math.min(ceiling, previous > ceiling - step ? ceiling : previous + step);
	}

	public static MarketState tick(MarketState state, long now) {
		// A clock earlier than pricedAt, or under an hour since pricing, leaves the state
		// unchanged.
		if (now < state.pricedAt() || now - state.pricedAt() < HOUR) return state;
		HashMap<String, Long> prices = new HashMap<>(state.prices());
		// Without a trade in the last hour, prices stay as they are, but pricedAt still advances
		// and the stocks are pruned.
		boolean active = state.trades().stream().anyMatch(trade -> trade.at() > now - HOUR && trade.at() <= now);
		if (active) for (Map.Entry<String, Long> entry : state.bases().entrySet()) {
			String valuation = entry.getKey();
			long sold24 = demand(state.trades(), valuation, now - DAY, now);
			long sold1 = demand(state.trades(), valuation, now - HOUR, now);
			long stock = 0, dead = 0;
			for (MarketState.Lot lot : state.lots()) if (lot.valuation().equals(valuation) && lot.eligible()) {
				stock += lot.quantity();
				if (lot.eligibleSince() <= now - DAY) dead += lot.quantity();
			}
			prices.put(valuation, price(entry.getValue(), state.recommendation(valuation, entry.getValue()), sold24, sold1, integral(state.stocks(), valuation, now), stock, dead));
		}
		return new MarketState(1, state.sequence(), now, state.lots(), state.treasuries(), state.bases(), prices, state.trades(), prune(state.stocks(), now), state.receipts(), state.notices());
	}

	public static long demand(List<MarketState.Trade> trades, String valuation, long after, long through) {
		HashMap<UUID, Long> balances = new HashMap<>();
		for (MarketState.Trade trade : trades) if (trade.valuation().equals(valuation) && trade.at() > after && trade.at() <= through) {
			balances.merge(trade.buyer(), (long) trade.quantity(), Long::sum);
			balances.merge(trade.seller(), -(long) trade.quantity(), Long::sum);
		}
		// Only net buyers count. If A buys 5 from B and B buys 2 back, A nets +3 and B nets -3, so
		// demand is 3.
		return balances.values().stream().mapToLong(value -> Math.max(0, value)).sum();
	}

	public static BigInteger integral(List<MarketState.Stock> stocks, String valuation, long through) {
		long after = through - DAY, previousAt = after;
		long value = 0;
		BigInteger total = BigInteger.ZERO;
		for (MarketState.Stock stock : stocks) if (stock.valuation().equals(valuation) && stock.at() <= through) {
			// Points at or before the window start only set the starting count, and the loop
			// assumes the points come in time order.
			if (stock.at() <= previousAt) { value = stock.count(); continue; }
			total = total.add(BigInteger.valueOf(value).multiply(BigInteger.valueOf(stock.at() - previousAt)));
			previousAt = stock.at(); value = stock.count();
		}
		// For example, a checkpoint count of 10 followed by 4 one hour in gives 10·HOUR +
		// 4·23·HOUR.
		return total.add(BigInteger.valueOf(value).multiply(BigInteger.valueOf(through - previousAt)));
	}

	/** Pruned stock history plus a point for every valuation whose eligible count changed. */
	public static List<MarketState.Stock> stockChanged(MarketState current, List<MarketState.Lot> changed, long now) {
		HashMap<String, Long> inventory = new HashMap<>();
		// Every valuation with a current lot starts at 0, so one whose eligible lots all vanish
		// records a zero point.
		for (MarketState.Lot lot : current.lots()) inventory.put(lot.valuation(), 0L);
		for (MarketState.Lot lot : changed) inventory.merge(lot.valuation(), lot.eligible() ? (long) lot.quantity() : 0L, Long::sum);
		HashMap<String, Long> before = new HashMap<>();
		for (MarketState.Stock stock : current.stocks()) before.put(stock.valuation(), stock.count());
		ArrayList<MarketState.Stock> result = new ArrayList<>(prune(current.stocks(), now));
		// Compared with the last recorded count per valuation; a new point is added only when the
		// count differs.
		inventory.forEach((valuation, count) -> { if (!count.equals(before.getOrDefault(valuation, 0L))) result.add(new MarketState.Stock(now, valuation, count)); });
		return List.copyOf(result);
	}

	private static List<MarketState.Stock> prune(List<MarketState.Stock> stocks, long now) {
		HashMap<String, MarketState.Stock> checkpoints = new HashMap<>();
		ArrayList<MarketState.Stock> retained = new ArrayList<>();
		for (MarketState.Stock stock : stocks) {
			// The last point at or before the window start is kept as a checkpoint, so integral()
			// knows the count where the window begins.
			if (stock.at() <= now - DAY) checkpoints.put(stock.valuation(), stock);
			else retained.add(stock);
		}
		ArrayList<MarketState.Stock> result = new ArrayList<>(checkpoints.values());
		result.sort(Comparator.comparingLong(MarketState.Stock::at));
		result.addAll(retained);
		return List.copyOf(result);
	}
}
