/*
 * Finds the cheapest way to fill a purchase from offers grouped by station, with shipping charged
 * per started stack. Each station's offers are sorted cheapest first and turned into a table of
 * prices for taking k units there. A knapsack pass then combines stations so that each is used at
 * most once. Equal-cost fills are settled by the queue order of the offers they use. The winning
 * path is expanded into per-offer parts, and the goods and shipping amounts are recomputed from
 * it.
 */
package ru.elrirel.market;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import ru.elrirel.economy.Coins;
import ru.elrirel.railway.HexCell;

/** Settlement calculation for purchases. */
public final class MarketMatching {
	private MarketMatching() {
	}

	/** Tariff between two hex cells: exact distance divided by 4000, rounded up. */
	public static long tariff(HexCell from, HexCell to, int spacing) {
		if (spacing < 1) throw new IllegalArgumentException("Invalid station spacing");
		long q = (long) from.q() - to.q();
		long r = (long) from.r() - to.r();
		// Axial hex distance squared is (q²+qr+r²)·spacing². With dq=1, dr=0 and spacing 4001,
		// squared is 16,008,001, whose integer root 4001 gives floor 1; 4000² differs from
		// squared, so the tariff is 2.
		BigInteger squared = BigInteger.valueOf(q * q + q * r + r * r).multiply(BigInteger.valueOf(spacing).pow(2));
		BigInteger unit = BigInteger.valueOf(4000L);
		BigInteger floor = squared.sqrt().divide(unit);
		// Only an exact multiple of 4000 keeps floor unrounded; a zero distance gives 0.
		return (floor.multiply(unit).pow(2).equals(squared) ? floor : floor.add(BigInteger.ONE)).longValueExact();
	}

	/** Tariff between two block positions: distance divided by 4000, rounded up. */
	public static long tariff(int originX, int originZ, int targetX, int targetZ) {
		// For example, an offset of (3000, 4000) is 5000 blocks, and 1.25 rounds up to 2.
		return (long) Math.ceil(Math.hypot((double) originX - targetX, (double) originZ - targetZ) / 4000.0);
	}

	/** Shipping fee: the tariff is paid once per started stack. */
	public static long shipping(long tariff, int units, int maxStack) {
		if (units < 0 || maxStack < 1) {
			throw new IllegalArgumentException("Invalid quantity");
		}
		// For example, 65 units with a stack of 64 make two started stacks, costing 2×tariff; 0
		// units cost nothing.
		return Coins.multiply(tariff, units / maxStack + (units % maxStack == 0 ? 0 : 1));
	}

	public record Offer(UUID id, UUID seller, String station, int quantity, long price, long queue, long revision) {
		public Offer {
			if (id == null || seller == null || station == null || quantity < 1 || price < 1 || queue < 0 || revision < 0) throw new IllegalArgumentException("Invalid market offer");
		}
	}

	public record Part(Offer offer, int quantity) {
	}

	public record Result(List<Part> parts, Map<String, Long> shipping, long goods, long total) {
		public Result {
			parts = List.copyOf(parts);
			shipping = Map.copyOf(shipping);
		}
	}

	/**
	 * prices[k] is the cheapest cost of k units at this station, shipping included; -1 marks an
	 * unreachable count.
	 */
	private record Source(String station, long tariff, List<Offer> offers, long[] prices) {
	}

	/**
	 * An immutable chain of choices, one per station. Candidates extend a shared previous path
	 * rather than copying it.
	 */
	private record Path(Path previous, int source, int units) {
	}

	public static Result buy(List<Offer> visible, UUID buyer, int requested, int maxStack, Map<String, Long> tariffs) {
		return buy(visible, buyer, requested, maxStack, tariffs, () -> false);
	}

	public static Result buy(List<Offer> visible, UUID buyer, int requested, int maxStack,
			Map<String, Long> tariffs, BooleanSupplier cancelled) {
		if (requested < 1 || maxStack < 1) throw new IllegalArgumentException("Укажите количество");
		TreeMap<String, List<Offer>> stations = new TreeMap<>();
		// The buyer's own offers are excluded. TreeMap fixes the station order, so equal inputs
		// give the same result.
		visible.stream().filter(o -> !o.seller.equals(buyer)).forEach(o -> stations.computeIfAbsent(o.station, ignored -> new ArrayList<>()).add(o));
		ArrayList<Source> sources = new ArrayList<>();
		long stock = 0;
		for (var entry : stations.entrySet()) {
			var offers = entry.getValue();
			// parts() takes units in this same order, so the parts match the prices computed here.
			offers.sort(Comparator.comparingLong(Offer::price).thenComparingLong(Offer::queue).thenComparing(Offer::id));
			long tariff = tariffs.get(entry.getKey());
			if (tariff < 0) throw new IllegalArgumentException("Invalid shipping tariff");
			// The cap at requested bounds the price table size.
			int available = (int) Math.min(requested, offers.stream().mapToLong(Offer::quantity).sum());
			long[] prices = new long[available + 1];
			long goods = 0;
			int units = 0;
			boolean moneyOverflow = false;
			for (int lot = 0; lot < offers.size(); lot++) {
				Offer offer = offers.get(lot);
				for (int unit = 0; unit < offer.quantity && units < available; unit++, units++) {
					try {
						if (!moneyOverflow) {
							goods = Coins.add(goods, offer.price);
							// For example, at tariff 3 with stack 64, two units priced 5 then 7
							// give prices[1]=8 and prices[2]=15.
							prices[units + 1] = Coins.add(goods, shipping(tariff, units + 1, maxStack));
						} else prices[units + 1] = -1;
					} catch (IllegalArgumentException exception) {
						// Once any coin arithmetic throws, this unit count and every larger one at
						// the station are marked -1.
						moneyOverflow = true;
						prices[units + 1] = -1;
					}
				}
			}
			sources.add(new Source(entry.getKey(), tariff, List.copyOf(offers), prices));
			stock += available;
		}
		if (stock < requested) throw new IllegalArgumentException("На рынке недостаточно товара");

		// costs[n] is the cheapest total for n units over the stations processed so far, and -1
		// means not reachable yet.
		long[] costs = new long[requested + 1];
		Arrays.fill(costs, -1);
		costs[0] = 0;
		Path[] paths = new Path[requested + 1];
		for (int source = 0; source < sources.size(); source++) {
			var item = sources.get(source);
			// New entries are read from the previous round's arrays, so one station is never
			// combined with itself.
			long[] nextCosts = costs.clone();
			Path[] nextPaths = paths.clone();
			for (int already = 0; already < requested; already++) {
				// Checked every 64 rows so that the supplier and the interrupt flag are polled
				// cheaply.
				if ((already & 63) == 0 && (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())) throw new CancellationException("Market session closed");
				if (costs[already] < 0) continue;
				int limit = Math.min(requested - already, item.prices.length - 1);
				for (int takeUnits = 1; takeUnits <= limit; takeUnits++) {
					long price = item.prices[takeUnits];
					// Breaking is valid because a -1 price stays -1 for larger counts, and a
					// larger price would overflow too.
					if (price < 0 || costs[already] > Long.MAX_VALUE - price) break;
					long total = costs[already] + price;
					int nextUnits = already + takeUnits;
					if (nextCosts[nextUnits] < 0 || total < nextCosts[nextUnits]) {
						nextCosts[nextUnits] = total;
						nextPaths[nextUnits] = new Path(paths[already], source, takeUnits);
					} else if (total == nextCosts[nextUnits]) {
						// On an equal total, the fill that older() ranks first replaces the stored
						// one.
						Path candidate = new Path(paths[already], source, takeUnits);
						if (older(candidate, nextPaths[nextUnits], sources)) nextPaths[nextUnits] = candidate;
					}
				}
			}
			costs = nextCosts;
			paths = nextPaths;
		}
		// Stock was sufficient, so an unreachable target here comes only from coin overflow.
		if (costs[requested] < 0) throw new IllegalArgumentException("Сумма превышает предел монет");
		List<Part> transactions = parts(paths[requested], sources);
		LinkedHashMap<String, Long> shipping = new LinkedHashMap<>();
		long goods = 0;
		for (Part transaction : transactions) goods = Coins.add(goods, Coins.multiply(transaction.offer.price, transaction.quantity));
		// Each path node names a distinct station, so each station gets exactly one shipping
		// entry.
		for (Path path = paths[requested]; path != null; path = path.previous) {
			Source source = sources.get(path.source);
			shipping.put(source.station, shipping(source.tariff, path.units, maxStack));
		}
		return new Result(transactions, shipping, goods, costs[requested]);
	}

	/**
	 * Expands each path node into the cheapest offers of its station, then orders the parts by
	 * queue and id.
	 */
	private static List<Part> parts(Path path, List<Source> sources) {
		ArrayList<Part> transactions = new ArrayList<>();
		for (; path != null; path = path.previous) {
			int units = path.units;
			for (Offer offer : sources.get(path.source).offers) {
				int quantity = Math.min(units, offer.quantity);
				if (quantity > 0) transactions.add(new Part(offer, quantity));
				units -= quantity;
				if (units == 0) break;
			}
		}
		transactions.sort(Comparator.comparingLong((Part part) -> part.offer.queue).thenComparing(part -> part.offer.id));
		return transactions;
	}

	/**
	 * Walks both fills in queue order. The first differing offer favours the earlier queue or id,
	 * and the same offer favours the larger quantity. Equal fills, or fills where one is a prefix
	 * of the other, return false, so the stored path is kept.
	 */
	private static boolean older(Path first, Path second, List<Source> sources) {
		List<Part> left = parts(first, sources);
		List<Part> right = parts(second, sources);
		for (int i = 0, j = 0; i < left.size() && j < right.size(); i++, j++) {
			Part a = left.get(i), b = right.get(j);
			int queue = Long.compare(a.offer.queue, b.offer.queue);
			if (queue == 0) queue = a.offer.id.compareTo(b.offer.id);
			if (queue != 0) return queue < 0;
			if (a.quantity != b.quantity) return a.quantity > b.quantity;
		}
		return false;
	}
}
