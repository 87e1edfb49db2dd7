package ru.elrirel.expedition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SplittableRandom;
import java.util.UUID;

import ru.elrirel.land.Plot;

/** Candidate plots for an expedition site and the reasons a search can fail. */
public final class ExpeditionSearch {
    public enum Reason { NONE, OCCUPIED, BOUNDARY, WATER, GROUND, HEIGHT, SLOPE, LOADING, ERROR, INTERRUPTED, STORAGE }

    public record Report(Reason reason, int checked, boolean exhausted) {
        public static final Report EMPTY = new Report(Reason.NONE, 0, false);
    }

    private static final int LIMIT = 128;
    // Ring around the anchor, in plots, for kinds 1-4: tower, camp, mine, observatory.
    private static final int[] NEAR = { 6, 4, 5, 7 };
    private static final int[] FAR = { 10, 7, 8, 11 };

    private ExpeditionSearch() {}

    // Plots of the kind's ring in an order fixed by owner and kind, so a saved position stays valid.
    public static List<Plot> candidates(Plot anchor, UUID owner, int kind) {
        // A kind outside 1-4 throws an index error.
        int near = NEAR[kind - 1], far = FAR[kind - 1];
        List<Plot> ring = new ArrayList<>();
        for (int dx = -far; dx <= far; dx++)
            for (int dz = -far; dz <= far; dz++) {
                int distance = dx * dx + dz * dz;
                // Compares squared distances. For the tower, plots with 36 ≤ dx² + dz² ≤ 100 form
                // the ring.
                if (distance >= near * near && distance <= far * far)
                    ring.add(new Plot(anchor.x() + dx, anchor.z() + dz));
            }
        // The seed mixes both UUID halves with the kind times a fixed constant, so each kind gets
        // its own order.
        SplittableRandom random = new SplittableRandom(owner.getMostSignificantBits()
                ^ owner.getLeastSignificantBits() ^ kind * 0x9E3779B97F4A7C15L);
        // Fisher–Yates shuffle; the same owner and kind always give the same order.
        for (int i = ring.size() - 1; i > 0; i--) Collections.swap(ring, i, random.nextInt(i + 1));
        // At most 128 plots, copied so the list does not depend on the ring.
        return List.copyOf(ring.subList(0, Math.min(LIMIT, ring.size())));
    }

    // Continues after the saved position; an exhausted list starts over.
    public static int start(int next, boolean exhausted, int size) {
        // Example: next 128 with 128 candidates, or any negative next, restarts at 0.
        return exhausted || next < 0 || next >= size ? 0 : next;
    }

    // The most frequent rejection (the earlier reason wins a tie); ERROR when none was counted.
    public static Reason dominant(int[] countsByOrdinal) {
        Reason result = Reason.ERROR;
        int most = 0;
        for (Reason reason : Reason.values())
            if (reason != Reason.NONE && countsByOrdinal[reason.ordinal()] > most) {
                most = countsByOrdinal[reason.ordinal()];
                result = reason;
            }
        return result;
    }
}
