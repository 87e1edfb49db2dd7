/*
 * Expands and applies block changes for railway construction so that edits do not leave floating
 * sand or gravel, kelp without support, or leaves far from any log. withoutFallingOverhangs and
 * withoutOrphanLeaves take a list of planned placements and return a longer list that also clears
 * what would be left unsupported. setBlock applies one change with neighbour shape updates and
 * raises a per-thread depth, which changing() reports while the change is in progress.
 * terrainSettling tells a caller whether falling sand or gravel is still moving near a point, and
 * keeps those chunks loaded while it falls.
 */
package ru.elrirel.railway;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class RailwayConstruction {

    // Nesting depth of block changes made by setBlock on the current thread.
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * True only while a setBlock call on this thread is running, including any updates it
     * triggers; nested calls raise and lower the depth in matching pairs.
     */
    public static boolean changing() {
        return DEPTH.get() > 0;
    }

    private RailwayConstruction() {}

    /**
     * The zone is a square of 2*radius+1 columns at full world height; with radius 2 and centre x
     * 10 it covers x 8 to 12. The shift by 4 floors to the chunk index, so block x -1 lands in
     * chunk -1.
     */
    static boolean terrainSettling(ServerLevel level, BlockPos centre, int radius) {
        final AABB zone = new AABB(
                centre.getX() - radius, level.getMinY(), centre.getZ() - radius,
                centre.getX() + radius + 1, level.getMaxY(), centre.getZ() + radius + 1);
        final java.util.List<FallingBlockEntity> falling = level.getEntitiesOfClass(FallingBlockEntity.class, zone, block ->
                block.getBlockState().is(Blocks.GRAVEL)
                        || block.getBlockState().is(Blocks.SAND)
                        || block.getBlockState().is(Blocks.RED_SAND));
        for (FallingBlockEntity block : falling) {
            level.getChunkSource().addTicketWithRadius(Railway.TICKET,
                    new ChunkPos(block.getBlockX() >> 4, block.getBlockZ() >> 4), 2);
        }
        return !falling.isEmpty();
    }

    static void setBlock(final ServerLevel level, final BlockPos pos, final net.minecraft.world.level.block.state.BlockState state) {
        final var old = level.getBlockState(pos);
        // An unchanged state returns before the depth is touched, so no shape updates are sent.
        if (old.equals(state)) return;
        final int flags = 34;
        // The finally block lowers the depth even when setBlock throws, so changing() cannot stay
        // true after an error.
        DEPTH.set(DEPTH.get() + 1);
        try {
            level.setBlock(pos, state, flags | Block.UPDATE_KNOWN_SHAPE);
            // Shape updates are sent by hand for both the old and the new state, so neighbours of
            // the removed block and of the placed block both react.
            old.updateIndirectNeighbourShapes(level, pos, flags);
            state.updateNeighbourShapes(level, pos, flags);
            state.updateIndirectNeighbourShapes(level, pos, flags);
        } finally {
            DEPTH.set(DEPTH.get() - 1);
        }
    }

    /**
     * The map keeps the first insertion order, and a later placement at the same position replaces
     * the earlier state. The column key puts x in the high 32 bits and z in the low 32 bits, so x
     * 1, z -1 gives 0x1FFFFFFFF; merge keeps the highest air placement in each column.
     */
    static List<StationStructure.Placement> withoutFallingOverhangs(ServerLevel level, List<StationStructure.Placement> placements) {
        final LinkedHashMap<BlockPos, BlockState> future = new LinkedHashMap<>();
        final HashMap<Long, BlockPos> tops = new HashMap<>();
        for (StationStructure.Placement placement : placements) {
            future.put(placement.position(), placement.state());
            if (placement.state().isAir()) {
                final BlockPos p = placement.position();
                final long column = (long) p.getX() << 32 ^ p.getZ() & 0xFFFFFFFFL;
                tops.merge(column, p, (a, b) -> a.getY() > b.getY() ? a : b);
            }
        }
        // From just above the highest air, sand, red sand and gravel turn to air going upward
        // until another block, a position already in the plan, or the top of the world.
        for (BlockPos top : tops.values()) {
            BlockPos p = top.above();
            while (p.getY() < level.getMaxY() && !future.containsKey(p)) {
                final BlockState state = level.getBlockState(p);
                if (!state.is(Blocks.GRAVEL) && !state.is(Blocks.SAND) && !state.is(Blocks.RED_SAND)) break;
                future.put(p, Blocks.AIR.defaultBlockState());
                p = p.above();
            }
        }
        // The loop runs over a copy because it adds water entries; putIfAbsent keeps any placement
        // already planned, and kelp placements themselves are skipped.
        for (Map.Entry<BlockPos, BlockState> placement : List.copyOf(future.entrySet())) {
            final BlockPos pos = placement.getKey();
            final BlockState current = level.getBlockState(pos);
            if (current.equals(placement.getValue()) || placement.getValue().is(Blocks.KELP) || placement.getValue().is(Blocks.KELP_PLANT)) continue;
            BlockPos water = pos.above();
            while (water.getY() < level.getMaxY()) {
                final BlockState kelp = level.getBlockState(water);
                if (!kelp.is(Blocks.KELP) && !kelp.is(Blocks.KELP_PLANT)) break;
                future.putIfAbsent(water, Blocks.WATER.defaultBlockState());
                water = water.above();
            }
        }
        return future.entrySet().stream()
                .map(placement -> new StationStructure.Placement(placement.getKey(), placement.getValue()))
                .toList();
    }

    /**
     * Seeds are placements that replace an existing log with something else. A search of up to six
     * steps from them collects non-persistent leaves in loaded chunks. If none are found, the same
     * list is returned unchanged; otherwise air placements for unsupported leaves come before the
     * original placements.
     */
    static List<StationStructure.Placement> withoutOrphanLeaves(final ServerLevel level, final List<StationStructure.Placement> placements) {
        final HashMap<BlockPos, BlockState> future = new HashMap<>();
        placements.forEach(placement -> future.put(placement.position(), placement.state()));
        final HashSet<BlockPos> candidates = new HashSet<>();
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        for (StationStructure.Placement placement : placements) {
            if (!placement.state().is(BlockTags.LOGS) && level.getBlockState(placement.position()).is(BlockTags.LOGS))
                queue.add(placement.position());
        }
        for (int distance = 1; distance <= 6 && !queue.isEmpty(); distance++) {
            // The queue size at the start of each pass fixes one distance layer, so the leaves
            // added in it wait for the next pass.
            for (int count = queue.size(); count > 0; count--) {
                final BlockPos from = queue.removeFirst();
                for (Direction direction : Direction.values()) {
                    final BlockPos pos = from.relative(direction);
                    if (!level.hasChunkAt(pos)) continue;
                    final BlockState state = level.getBlockState(pos);
                    if (state.is(BlockTags.LEAVES) && !state.getValue(LeavesBlock.PERSISTENT) && candidates.add(pos)) {
                        queue.addLast(pos);
                    }
                }
            }
        }
        if (candidates.isEmpty()) return placements;
        final HashMap<BlockPos, BlockState> cached = new HashMap<>();
        final java.util.ArrayList<StationStructure.Placement> result = new java.util.ArrayList<>();
        for (BlockPos pos : candidates) {
            // Leaves that are already placements keep their planned state, and the cache shares
            // world lookups between candidate searches.
            if (future.containsKey(pos) || supported(level, pos, future, cached)) continue;
            result.add(new StationStructure.Placement(pos, Blocks.AIR.defaultBlockState()));
        }
        result.addAll(placements);
        return result;
    }

    /**
     * The search walks through leaves up to six steps and reads planned states before world
     * states, so a log being removed no longer counts. Reaching a log or an unloaded chunk counts
     * as support; the origin's own state is never checked.
     */
    private static boolean supported(ServerLevel level, BlockPos origin, Map<BlockPos, BlockState> future, Map<BlockPos, BlockState> cached) {
        final HashSet<BlockPos> visited = new HashSet<>();
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        visited.add(origin);
        for (int distance = 1; distance <= 6 && !queue.isEmpty(); distance++) {
            for (int count = queue.size(); count > 0; count--) {
                final BlockPos from = queue.removeFirst();
                for (Direction direction : Direction.values()) {
                    final BlockPos pos = from.relative(direction);
                    if (!visited.add(pos)) continue;
                    if (!level.hasChunkAt(pos)) return true;
                    BlockState state = future.get(pos);
                    if (state == null) state = cached.computeIfAbsent(pos, level::getBlockState);
                    if (state.is(BlockTags.LOGS)) return true;
                    if (state.is(BlockTags.LEAVES)) queue.addLast(pos);
                }
            }
        }
        return false;
    }
}
