/*
 * Builds a larger flooded mine under a surface position and drains it in two stages. build lowers
 * the surface by CAVERN_DROP to get the cavern floor and lays a solid masonry block there. It then
 * carves rooms with frames, rails, lanterns and barrels, floods two areas, closes them with sluice
 * gates and adds the surface entrance and shaft. pumps, parts, cache and bonus take the surface
 * position, so their y offsets sit four below the floor-relative ones. drain uses a pump bit mask
 * to dry the west channel and, with both bits set, the east basin.
 */
package ru.elrirel.expedition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.levelgen.Heightmap;

import ru.elrirel.land.Plot;

/** Man-made flooded mine with a surface entrance, pumps and sluice gates. */
public final class IllustratedMineStructure {
    public static final int RADIUS = 12;
    public static final int HEIGHT = 7;
    public static final int CAVERN_DROP = 4;

    private IllustratedMineStructure() {
    }

    /**
     * Only x and z are read, so a surface or floor position gives the same result. Both opposite
     * corners of the 25 by 25 square around the floor must lie in the plot.
     */
    public static boolean fits(Plot plot, BlockPos floor) {
        return Plot.containing(floor.getX() - RADIUS, floor.getZ() - RADIUS).equals(plot)
                && Plot.containing(floor.getX() + RADIUS, floor.getZ() + RADIUS).equals(plot);
    }

    /**
     * Relative to the cavern floor these are (-8, -8, 4) and (9, -6, -8), one block above their
     * rooms' feet levels (-9 and -7). The iron block build puts below each one therefore stands on
     * the room's floor.
     */
    public static BlockPos[] pumps(BlockPos floor) {
        return new BlockPos[]{floor.offset(-8, -12, 4), floor.offset(9, -10, -8)};
    }

    /**
     * Like the pumps, each part sits one block above its room's feet level once the four-block
     * drop is added, on a stripped log that build places below it.
     */
    public static BlockPos[] parts(BlockPos floor) {
        return new BlockPos[]{floor.offset(-10, -12, -8), floor.offset(0, -10, -8), floor.offset(3, -12, 7)};
    }

    public static BlockPos cache(BlockPos floor) {
        return floor.offset(10, -12, 1);
    }

    public static BlockPos bonus(BlockPos floor) {
        return floor.offset(9, -12, 8);
    }

    public static void build(ServerLevel level, BlockPos surface) {
        BlockPos floor = surface.below(CAVERN_DROP);
        // The solid block spans x -12..12, z -10..10 and y -11..-3. Rooms clear only up to -4, so
        // y -3 remains as the ceiling.
        for (int x = -12; x <= 12; x++) for (int z = -10; z <= 10; z++)
            for (int y = -11; y <= -3; y++) put(level, floor, x, y, z, masonry(x, y, z));
        room(level, floor, -11, -4, -5, 5, -9);
        room(level, floor, -11, -6, -9, -6, -9);
        room(level, floor, -3, 5, -2, 2, -9);
        room(level, floor, -1, 4, 4, 8, -9);
        room(level, floor, 0, 2, 3, 3, -9);
        room(level, floor, -1, 11, -9, -6, -7);
        room(level, floor, 0, 2, -5, -3, -9);
        room(level, floor, 6, 11, -4, 4, -9);  // east wing
        room(level, floor, 8, 10, 5, 8, -9);
        // Two steps per column, at (x, -9, -4) and (x, -8, -5), climb from the central passage
        // (feet -9) toward the northern gallery (feet -7).
        for (int x = 0; x <= 2; x++) for (int step = 0; step < 2; step++)
            put(level, floor, x, -9 + step, -4 - step, Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH));
        // Timber support frames and weathered copper trim.
        for (int x : new int[]{-10, -5}) frame(level, floor, x, -5, 5, -9);
        for (int x : new int[]{-2, 4}) frame(level, floor, x, -2, 2, -9);
        for (int x : new int[]{6, 11}) frame(level, floor, x, -4, 4, -9);
        for (int x : new int[]{-1, 5, 11}) frame(level, floor, x, -9, -6, -7);
        for (int x = -9; x <= -5; x++) put(level, floor, x, -5, 5, Blocks.CUT_COPPER.weathering().weathered());
        for (int x = 1; x <= 10; x++) put(level, floor, x, -4, -9, Blocks.CUT_COPPER.weathering().exposed());
        for (BlockPos pump : pumps(surface)) {
            level.setBlock(pump.below(), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(pump, ExpeditionBlocks.MINE_PUMP.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(pump.above(), Blocks.CUT_COPPER_SLAB.weathering().weathered().defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        for (BlockPos part : parts(surface)) {
            level.setBlock(part.below(), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(part, ExpeditionBlocks.MINE_PARTS.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // Rail line along the main axis and lanterns hanging from chains.
        for (int x = -9; x <= 10; x++) put(level, floor, x, -9, 0, Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST));
        for (int[] p : new int[][]{{-10, -7, -7}, {-6, -7, 3}, {2, -5, -7}, {8, -5, -7}, {2, -7, 6}, {9, -7, -3}}) {
            // For each {x, y, z} a chain runs from y + 1 up to -4, under the ceiling, and the
            // lantern hangs at y. For {-10, -7, -7} that gives chain links at -6..-4 and the
            // lantern at -7.
            for (int y = p[1] + 1; y <= -4; y++) put(level, floor, p[0], y, p[2], Blocks.IRON_CHAIN);
            put(level, floor, p[0], p[1], p[2], Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        for (int[] p : new int[][]{{-11, -9, 3}, {-11, -9, 4}, {-9, -9, -9}, {0, -9, 8}, {1, -9, 8}, {10, -9, -3}}) put(level, floor, p[0], p[1], p[2], Blocks.BARREL);
        // water fills only air and rail, so it must run after the rooms and rails. The gates,
        // platform and cache come afterwards and overwrite any water where they stand.
        water(level, floor, -2, 4, -1, 1);   // flooded pumping channel
        water(level, floor, 6, 11, -4, 4);   // flooded east basin
        gate(level, floor, -3, false);
        gate(level, floor, 5, false);
        // Chiseled platform under the cache.
        for (int x = 9; x <= 11; x++) for (int z = 0; z <= 2; z++) put(level, floor, x, -9, z, Blocks.CHISELED_DEEPSLATE);
        level.setBlock(cache(surface), ExpeditionBlocks.MINE_CACHE.defaultBlockState(), Block.UPDATE_CLIENTS);
        put(level, floor, 8, -9, 5, Blocks.DEEPSLATE_BRICKS); put(level, floor, 8, -8, 5, Blocks.DEEPSLATE_BRICKS);
        level.setBlock(bonus(surface).below(), Blocks.CHISELED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(bonus(surface), ExpeditionBlocks.MINE_BONUS.defaultBlockState(), Block.UPDATE_CLIENTS);
        put(level, floor, 8, -9, 8, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true));
        buildEntrance(level, surface);
    }

    private static void buildEntrance(ServerLevel level, BlockPos floor) {
        // The heightmap is read at local (-7, -4) before anything there is changed. It gives the y
        // just above the top blocking block, so drop is how far that ground lies below the
        // surface, limited to 0..3.
        int approachY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, floor.getX() - 7, floor.getZ() - 4);
        int drop = Math.clamp(floor.getY() - approachY, 0, 3);
        for (int x = -11; x <= -3; x++) for (int z = -4; z <= 5; z++) {
            for (int y = 0; y <= 7; y++) put(level, floor, x, y, z, Blocks.AIR);
            for (int y = 8; y <= 32 && floor.getY() + y < level.getMaxY(); y++) {
                BlockState old = level.getBlockState(floor.offset(x, y, z));
                if (old.is(BlockTags.LOGS) || old.is(BlockTags.LEAVES)) put(level, floor, x, y, z, Blocks.AIR);
            }
            put(level, floor, x, -1, z, Math.abs(z) <= 3 && x >= -10 && x <= -4 ? Blocks.SPRUCE_PLANKS : Blocks.COARSE_DIRT);
            // Fills downward from y -2 only while the block can be replaced, so each column gets
            // at most three cobblestone blocks.
            for (int y = -2; y >= -4 && level.getBlockState(floor.offset(x, y, z)).canBeReplaced(); y--) {
                put(level, floor, x, y, z, Blocks.COBBLESTONE);
            }
        }
        for (int x : new int[]{-10, -4}) for (int z : new int[]{-3, 3}) {
            for (int y = 0; y <= 3; y++) put(level, floor, x, y, z, Blocks.SPRUCE_LOG);
            put(level, floor, x, -1, z, Blocks.STONE_BRICKS);
        }
        for (int x = -11; x <= -3; x++) for (int z = -4; z <= 4; z++) {
            // The roof drops one block per step from the ridge: z 0 gets a slab at y 7 and z ±4
            // gets stairs at y 3.
            int height = 7 - Math.abs(z);
            put(level, floor, x, height, z, z == 0
                    ? Blocks.DARK_OAK_SLAB.defaultBlockState()
                    : Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, z < 0 ? Direction.SOUTH : Direction.NORTH));
        }
        for (int x = -10; x <= -4; x++) for (int z : new int[]{-3, 3}) put(level, floor, x, 3,
                z, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        for (int z = -2; z <= 2; z++) put(level, floor, -7, 4, z, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
        put(level, floor, -7, 3, -1, Blocks.IRON_CHAIN);
        put(level, floor, -7, 2, -1, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        for (int x = -8; x <= -6; x++) for (int z = 0; z <= 2; z++) if (x != -7 || z != 0)
            put(level, floor, x, 0, z, Blocks.SPRUCE_FENCE);
        // y -13 is the cavern's feet level -9 once the four-block drop is added; the log column at
        // z 1 backs the north-facing ladders.
        for (int y = -13; y <= 1; y++) { put(level, floor, -7, y, 1, Blocks.SPRUCE_LOG);
            put(level, floor, -7, y, 0, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH)); }
        for (int z = -4; z <= -2; z++) put(level, floor, -9, 0, z, Blocks.RAIL);
        put(level, floor, -5, 0, -2, Blocks.BARREL); put(level, floor, -5, 1, -2, Blocks.LANTERN);
        put(level, floor, -10, 0, 4, Blocks.MOSSY_STONE_BRICKS); put(level, floor, -10, 1, 4, Blocks.MOSSY_STONE_BRICK_SLAB);
        // Builds the path from the entrance down to the approach ground. With drop 2, step 0 is a
        // plank at y -1, steps 1 and 2 are stairs at -1 and -2 (stairs raise y by one), and step 3
        // is a plank at -3. Blocks above each step up to y 1 are cleared.
        for (int step = 0; step <= 3; step++) {
            int z = -1 - step;
            int y = -1 - Math.min(step, drop);
            boolean stairs = step > 0 && step <= drop; if (stairs) y++;
            for (int clear = y + 1; clear <= 1; clear++) put(level, floor, -7, clear, z, Blocks.AIR);
            put(level, floor, -7, y, z, stairs ? Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.SOUTH) : Blocks.SPRUCE_PLANKS.defaultBlockState());
        }
    }

    /**
     * Bit 0 dries the west side and opens gate x -3. The east side needs the mask to equal exactly
     * 3, so a mask of 2 does nothing and 7 acts like 1.
     */
    public static void drain(ServerLevel level, BlockPos surface, int pumpMask) {
        BlockPos floor = surface.below(CAVERN_DROP);
        if ((pumpMask & 1) != 0) { dry(level, floor, -2, 4, -5, 8); gate(level, floor, -3, true); }
        if (pumpMask == 3) { dry(level, floor, 6, 11, -4, 8); gate(level, floor, 5, true); }
    }

    private static void water(ServerLevel level, BlockPos floor, int x0, int x1, int z0, int z1) {
        // Only y -9 and -8 are flooded, and only where the block is air or rail. Rails in the span
        // become water, while barrels and other blocks stay.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            for (int y = -9; y <= -8; y++) if (level.getBlockState(floor.offset(x, y, z)).isAir()
                    || level.getBlockState(floor.offset(x, y, z)).is(Blocks.RAIL)) put(level, floor, x, y, z, Blocks.WATER);
    }

    private static void dry(ServerLevel level, BlockPos floor, int x0, int x1, int z0, int z1) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = -9; y <= -4; y++) {
            // Any position whose fluid state is not empty becomes air, not just plain water.
            BlockPos pos = floor.offset(x, y, z); if (!level.getFluidState(pos).isEmpty()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private static void gate(ServerLevel level, BlockPos floor, int x, boolean open) {
        for (int z = -2; z <= 2; z++) for (int y = -9; y <= -4; y++) {
            BlockPos pos = floor.offset(x, y, z);
            // Closing writes the gate over all 30 positions. Opening clears only positions that
            // still hold a gate block.
            if (!open || level.getBlockState(pos).is(ExpeditionBlocks.SLUICE_GATE)) {
                level.setBlock(pos, (open ? Blocks.AIR : ExpeditionBlocks.SLUICE_GATE).defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    private static void room(ServerLevel level, BlockPos floor, int x0, int x1, int z0, int z1, int feet) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            for (int y = feet; y <= -4; y++) put(level, floor, x, y, z, Blocks.AIR);
            // Java's % keeps the sign, so only sums that are multiples of 4 (such as -4, 0 or 4)
            // get cobbled deepslate; x 1, z 3 gives 4.
            put(level, floor, x, feet - 1, z, (x + z) % 4 == 0 ? Blocks.COBBLED_DEEPSLATE : Blocks.DEEPSLATE_TILES);
        }
    }

    private static void frame(ServerLevel level, BlockPos floor, int x, int z0, int z1, int feet) {
        for (int z : new int[]{z0, z1}) for (int y = feet; y <= -4; y++) put(level, floor, x, y, z, Blocks.SPRUCE_LOG);
        for (int z = z0; z <= z1; z++) put(level, floor, x, -4, z, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
        // Integer division truncates toward zero, so for z -9..-6 the lantern hangs at z -7.
        put(level, floor, x, -5, (z0 + z1) / 2, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
    }

    private static Block masonry(int x, int y, int z) {
        // floorMod keeps the result in 0..16 even for negative sums. Three of the 17 values give
        // cracked bricks and two give cobbled deepslate, and a position always gets the same
        // block. For (0, -3, 0) the sum -87 maps to 15, which gives plain bricks.
        int hash = Math.floorMod(x * 131 + y * 29 + z * 71, 17);
        return hash < 3 ? Blocks.CRACKED_DEEPSLATE_BRICKS : hash < 5 ? Blocks.COBBLED_DEEPSLATE : Blocks.DEEPSLATE_BRICKS;
    }

    private static void put(ServerLevel level, BlockPos origin, int x, int y, int z, Block block) {
        put(level, origin, x, y, z, block.defaultBlockState());
    }

    private static void put(ServerLevel level, BlockPos origin, int x, int y, int z, BlockState state) {
        level.setBlock(origin.offset(x, y, z), state, Block.UPDATE_CLIENTS);
    }
}
