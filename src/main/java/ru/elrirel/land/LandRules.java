/*
 * Decides whether a player may claim a plot and what it costs. A quote checks that the plot is
 * free, not reserved for the railway or an expedition, touches no foreign claim and joins at most
 * one of the owner's regions, then prices it from region size and nearby claim density. Payment
 * takes those amounts from a deposit map, drawing any log type for the logs requirement.
 */
package ru.elrirel.land;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import ru.elrirel.railway.StarterDistrict;

public final class LandRules {
    public static final int MAX_REGION = 64;
    public static final int DENSITY_RADIUS_PLOTS = 32;
    public static final int OWN_REGION_GAP_PLOTS = 32;
    public record Quote(Plot plot, UUID region, int size, int nearby,
                        Map<String, Integer> price) {}

    /**
     * Any of these ids counts toward the logs resource.
     */
    public static final Set<String> LOGS = Set.of("oak_log", "spruce_log", "birch_log",
            "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log", "cherry_log", "pale_oak_log");

    private LandRules() {
    }

    public static boolean allowedItem(String id) {
        return LOGS.contains(id) || Set.of("cobblestone", "copper_ingot", "gold_ingot", "diamond").contains(id);
    }

    /**
     * Counts other claims whose centers lie within 32 plots, compared as squared distances.
     */
    public static int nearby(LandState state, Plot plot) {
        return (int) state.claims().stream()
                .filter(c -> !c.plot().equals(plot)
                        && c.plot().centerDistanceSquared(plot) <= (long) DENSITY_RADIUS_PLOTS * DENSITY_RADIUS_PLOTS)
                .count();
    }

    public static Quote quote(LandState state, UUID owner, Plot plot) {
        return quote(state, Objects.requireNonNull(owner), plot, false);
    }

    /**
     * For a player with no claims: any claim in the surrounding 3x3 is rejected, and the plot
     * always starts a new region of size 1.
     */
    static Quote starterQuote(LandState state, Plot plot) {
        return quote(state, null, plot, true);
    }

    private static Quote quote(LandState state, UUID owner, Plot plot, boolean newOwner) {
        if (state.claim(plot) != null) throw new IllegalArgumentException("Участок уже занят.");
        if (StarterDistrict.reserved(state.railway(), plot))
            throw new IllegalArgumentException("Это общественная территория железной дороги.");
        if (state.expeditions().values().stream().anyMatch(expedition -> expedition.plot().equals(plot)
                || plot.equals(expedition.campPlot()) || plot.equals(expedition.minePlot())
                || expedition.observatory() != null && plot.equals(expedition.observatory().plot())))
            throw new IllegalArgumentException("Это место оставлено для экспедиции.");
        UUID region = null;
        for (var claim : state.claims()) {
            long dx = Math.abs((long) claim.plot().x() - plot.x());
            long dz = Math.abs((long) claim.plot().z() - plot.z());
            // The 3x3 neighbourhood, corners included, may hold only the owner's claims; only edge
            // neighbours pick the region, and two edge neighbours from different regions are
            // rejected.
            if (dx <= 1 && dz <= 1) {
                if (newOwner || !owner.equals(claim.owner()))
                    throw new IllegalArgumentException("Нельзя касаться чужого участка, даже углом.");
                if (dx + dz == 1) {
                    if (region != null && !region.equals(claim.region()))
                        throw new IllegalArgumentException("Объединять регионы нельзя.");
                    region = claim.region();
                }
            }
        }
        // Every own claim outside the chosen region, or all own claims when none was chosen, must
        // neither touch the plot diagonally nor lie within a gap of 32 plots.
        for (var claim : state.claims()) {
            if (!newOwner && owner.equals(claim.owner()) && !claim.region().equals(region)) {
                long dx = Math.abs((long) claim.plot().x() - plot.x());
                long dz = Math.abs((long) claim.plot().z() - plot.z());
                if (dx <= 1 && dz <= 1)
                    throw new IllegalArgumentException("Касание другого своего региона углом запрещено.");
                if (claim.plot().gapSquared(plot) < (long) OWN_REGION_GAP_PLOTS * OWN_REGION_GAP_PLOTS)
                    throw new IllegalArgumentException(
                            "До другого своего региона должно оставаться не менее 1024 блоков.");
            }
        }
        UUID expanding = newOwner ? null : region;
        // Example: extending a region of 4 claims gives size 5; a plot with no own edge neighbour
        // gives 1.
        int size = expanding == null ? 1 : 1 + (int) state.claims().stream()
                .filter(c -> c.region().equals(expanding)).count();
        if (size > MAX_REGION) throw new IllegalArgumentException("В регионе уже 64 участка.");
        int nearby = nearby(state, plot);
        return new Quote(plot, region, size, nearby, price(nearby, size));
    }

    public static Map<String, Integer> price(int nearby, int size) {
        if (nearby < 0 || size < 1 || size > MAX_REGION)
            throw new IllegalArgumentException("Invalid price inputs");
        // Example: nearby 0 and size 1 give 8 * 16 = 128, exactly the base amounts of 32 logs, 64
        // cobblestone and 16 copper. Nearby 3 and size 13 give 308: 77 logs, 154 cobblestone, 39
        // copper, 20 gold and 5 diamonds.
        long numerator = Math.multiplyExact(8L + nearby, 15L + size);
        var result = new LinkedHashMap<String, Integer>();
        result.put("logs", scaled(32, numerator));
        result.put("cobblestone", scaled(64, numerator));
        result.put("copper_ingot", scaled(16, numerator));
        // Gold is required from size 5; diamonds from size 9, rising by one base diamond every 4
        // further plots.
        result.put("gold_ingot", scaled(size < 5 ? 0 : 8, numerator));
        result.put("diamond", scaled(size < 9 ? 0 : 1 + (size - 9) / 4, numerator));
        // The copy is unmodifiable and does not keep insertion order.
        return Map.copyOf(result);
    }

    // Scales base by numerator / 128, rounding up
    private static int scaled(int base, long numerator) {
        // Math.toIntExact throws ArithmeticException if the amount exceeds int range.
        return Math.toIntExact((base * numerator + 127) / 128);
    }

    public static int held(Map<String, Integer> items, String resource) {
        // Logs sum every log id in the deposit; other resources match their own id, or 0 when
        // absent.
        return resource.equals("logs")
                ? items.entrySet().stream().filter(entry -> LOGS.contains(entry.getKey()))
                .mapToInt(Map.Entry::getValue).sum()
                : items.getOrDefault(resource, 0);
    }

    public static Map<String, Integer> pay(Map<String, Integer> items, Map<String, Integer> price) {
        // Works on a sorted copy, so the input is untouched and log types are taken
        // alphabetically: 40 logs from acacia_log 30 and oak_log 20 take all the acacia and 10
        // oak, leaving oak_log 10.
        var remaining = new TreeMap<>(items);
        price.forEach((resource, required) -> {
            // The whole payment fails on the first short resource; no partial result is returned.
            if (held(items, resource) < required)
                throw new IllegalArgumentException("Не хватает предметов во взносе.");
            int left = required;
            // Keys are copied because entries are removed inside the loop; emptied entries are
            // dropped rather than kept at 0.
            for (String item : List.copyOf(remaining.keySet())) {
                if (resource.equals("logs") ? !LOGS.contains(item) : !resource.equals(item)) continue;
                int taken = Math.min(left, remaining.get(item));
                int count = remaining.get(item) - taken;
                if (count == 0) remaining.remove(item);
                else remaining.put(item, count);
                left -= taken;
            }
        });
        return Map.copyOf(remaining);
    }
}
