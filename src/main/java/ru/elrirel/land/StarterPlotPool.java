/*
 * Keeps a first-in, first-out queue of at most CAPACITY prepared plots with spawn points. A plot
 * joins only while there is room and StarterDistrict reports no conflict with any queued plot
 * under the stored railway state. replace rebuilds the queue from persisted data.
 */
package ru.elrirel.land;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.core.BlockPos;

import ru.elrirel.railway.RailwayState;
import ru.elrirel.railway.StarterDistrict;

/** Small reserve of prepared starter plots. */
final class StarterPlotPool {
    static final int CAPACITY = 20;

    private final ArrayDeque<Entry> entries = new ArrayDeque<>(CAPACITY);
    /**
     * Used by the conflict check; starts empty and changes only through the two-argument replace.
     */
    private RailwayState railway = RailwayState.empty();

    record Entry(Plot plot, BlockPos spawn) {
        /**
         * The spawn must lie in this plot at local 4 to 27 on both axes, the span of StarterMine's
         * rail loop; local 3 or 28 is rejected.
         */
        Entry {
            if (plot == null || spawn == null || !Plot.containing(spawn.getX(), spawn.getZ()).equals(plot)) {
                throw new IllegalArgumentException("Invalid prepared starter plot");
            }
            int localX = spawn.getX() - plot.x() * Plot.SIZE;
            int localZ = spawn.getZ() - plot.z() * Plot.SIZE;
            if (localX < 4 || localX >= 28 || localZ < 4 || localZ >= 28) {
                throw new IllegalArgumentException("Prepared starter plot has no room for its mine");
            }
        }
    }

    boolean accepts(Plot plot) {
        return entries.size() < CAPACITY && entries.stream()
                .noneMatch(entry -> StarterDistrict.preparedConflict(railway, entry.plot(), plot));
    }

    boolean offer(Entry entry) {
        if (!accepts(entry.plot())) {
            return false;
        }
        entries.addLast(entry);
        return true;
    }

    Entry poll() {
        return entries.pollFirst();
    }

    int size() {
        return entries.size();
    }

    /**
     * Entries offered before a rejected one stay queued, so an exception leaves a partial pool.
     */
    void replace(List<LandState.PreparedStarter> prepared) {
        entries.clear();
        for (LandState.PreparedStarter candidate : prepared) {
            if (!offer(new Entry(candidate.plot(), new BlockPos(candidate.x(), candidate.y(), candidate.z())))) {
                throw new IllegalArgumentException("Invalid persisted starter pool");
            }
        }
    }

    void replace(List<LandState.PreparedStarter> prepared, RailwayState network) {
        // Set first so the re-offered entries are checked against the new network.
        railway = network;
        replace(prepared);
    }
}
