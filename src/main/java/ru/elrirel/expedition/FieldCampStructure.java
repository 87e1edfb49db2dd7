package ru.elrirel.expedition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

import ru.elrirel.land.Plot;

/**
 * Forgotten field camp on a round clearing: two canvas tents, a fire pit with benches and supply barrels around
 * the central cache. The trail seals are placed by ExpeditionService around the cache.
 */
public final class FieldCampStructure {
    public static final int RADIUS = 9;
    public static final int HEIGHT = 7;

    private FieldCampStructure() {}

    public static boolean fits(Plot plot, BlockPos floor) {
        return Plot.containing(floor.getX() - RADIUS, floor.getZ() - RADIUS).equals(plot)
                && Plot.containing(floor.getX() + RADIUS, floor.getZ() + RADIUS).equals(plot);
    }

    /** Secret cache at the back of the west tent. */
    public static BlockPos secret(BlockPos cache) {
        return cache.offset(-6, 0, 1);
    }

    /** Builds the camp and returns the position of the field cache. */
    public static BlockPos build(ServerLevel level, BlockPos floor) {
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                if (x * x + z * z > RADIUS * RADIUS) continue;
                for (int y = 0; y <= HEIGHT; y++) put(level, floor, x, y, z, Blocks.AIR);
                // Trees cut by the clearing are removed up to their crowns.
                for (int y = HEIGHT + 1; y <= 32 && floor.getY() + y < level.getMaxY(); y++) {
                    BlockState old = level.getBlockState(floor.offset(x, y, z));
                    if (old.is(BlockTags.LOGS) || old.is(BlockTags.LEAVES)) put(level, floor, x, y, z, Blocks.AIR);
                }
                put(level, floor, x, -1, z, ground(x, z));
                for (int y = -2; y >= -4 && level.getBlockState(floor.offset(x, y, z)).canBeReplaced(); y--) {
                    put(level, floor, x, y, z, Blocks.DIRT);
                }
            }
        }
        // Cobbled base under the cache.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                put(level, floor, x, -1, z, (x + z) % 2 == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE);
            }
        }
        tent(level, floor, -6);
        tent(level, floor, 6);
        // Fire pit with two log benches south of the cache.
        for (int x = -1; x <= 1; x++) {
            for (int z = 3; z <= 5; z++) put(level, floor, x, -1, z, Blocks.COBBLESTONE);
        }
        put(level, floor, 0, 0, 4, Blocks.CAMPFIRE);
        for (int x = -1; x <= 1; x++) {
            put(level, floor, x, 0, 6,
                    Blocks.SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        }
        for (int z = 3; z <= 5; z++) {
            put(level, floor, 2, 0, z,
                    Blocks.SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
        }
        // Supplies left behind.
        put(level, floor, 2, 0, -5, Blocks.BARREL);
        put(level, floor, 3, 0, -5, Blocks.BARREL);
        put(level, floor, 2, 1, -5, Blocks.BARREL);
        put(level, floor, 6, 0, 1, Blocks.BARREL);
        post(level, floor, 2, -1);
        for (int[] p : new int[][]{{-7, -4}, {7, -5}, {-6, 6}, {5, 6}}) put(level, floor, p[0], 0, p[1], Blocks.FERN);
        // The cache stands at the centre of the floor.
        level.setBlock(floor, ExpeditionBlocks.FIELD_CACHE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(secret(floor), ExpeditionBlocks.SECRET_CACHE.defaultBlockState(), Block.UPDATE_CLIENTS);
        return floor;
    }

    // Green canvas tent, ridge along Z, open to the north, with a lantern post at the entrance.
    private static void tent(ServerLevel level, BlockPos floor, int centerX) {
        for (int z = -1; z <= 2; z++) {
            for (int dx = -2; dx <= 2; dx++) {
                int roof = 2 - Math.abs(dx);
                for (int y = z == 2 ? 0 : roof; y <= roof; y++) put(level, floor, centerX + dx, y, z, Blocks.WOOL.green());
            }
        }
        post(level, floor, centerX, -2);
    }

    private static void post(ServerLevel level, BlockPos floor, int x, int z) {
        put(level, floor, x, 0, z, Blocks.SPRUCE_FENCE);
        put(level, floor, x, 1, z, Blocks.SPRUCE_FENCE);
        put(level, floor, x, 2, z, Blocks.LANTERN);
    }

    private static Block ground(int x, int z) {
        int hash = Math.floorMod(x * 131 + z * 71, 13);
        // Worn ground near the centre, grass towards the edge.
        if (x * x + z * z <= 25) return hash < 9 ? Blocks.COARSE_DIRT : Blocks.PODZOL;
        return hash < 8 ? Blocks.GRASS_BLOCK : hash < 11 ? Blocks.PODZOL : Blocks.COARSE_DIRT;
    }

    private static void put(ServerLevel level, BlockPos floor, int x, int y, int z, Block block) {
        put(level, floor, x, y, z, block.defaultBlockState());
    }

    private static void put(ServerLevel level, BlockPos floor, int x, int y, int z, BlockState state) {
        level.setBlock(floor.offset(x, y, z), state, Block.UPDATE_CLIENTS);
    }
}
