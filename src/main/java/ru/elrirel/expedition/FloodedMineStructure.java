/*
 * Builds and later drains a buried mine around a floor position. The mine has a deepslate-brick
 * shell, spruce walkways, a gallery filled with water and closed by iron bars, and a surface hut
 * with a ladder shaft. pumps, cache and bonus return the same offsets that build uses to place
 * those blocks, so callers can find them again from the same floor. drain removes only gallery
 * water and the two rows of bars, so a second call finds nothing to change.
 */
package ru.elrirel.expedition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;

import ru.elrirel.land.Plot;

final class FloodedMineStructure {
    private FloodedMineStructure() {}

    /**
     * Subtracts the plot's origin (index times Plot.SIZE) to get plot-local coordinates. The
     * envelope reaches x -8..8, so a local x of 8 puts its west wall at local 0 and 23 puts the
     * east wall at local 31. The same range is applied to z, although the envelope reaches only z
     * ±6.
     */
    static boolean fits(Plot plot, BlockPos floor) {
        int localX = floor.getX() - plot.x() * Plot.SIZE;
        int localZ = floor.getZ() - plot.z() * Plot.SIZE;
        return localX >= 8 && localX <= 23 && localZ >= 8 && localZ <= 23;
    }

    /**
     * Both spots are at y -6, one above the walkway level, so build can put an iron block under
     * each at y -7.
     */
    static BlockPos[] pumps(BlockPos floor) {
        return new BlockPos[]{floor.offset(-4, -6, -4), floor.offset(-3, -6, 4)};
    }

    static BlockPos cache(BlockPos floor) {
        return floor.offset(6, -6, 0);
    }

    static BlockPos bonus(BlockPos floor) {
        return floor.offset(6, -6, 4);
    }

    /**
     * Steps overwrite earlier ones, so the envelope must come first and the walkways, gallery, hut
     * and shaft carve or replace blocks inside it. Every placement uses UPDATE_CLIENTS, which
     * sends no neighbour updates.
     */
    static void build(ServerLevel level, BlockPos floor) {
        // Hollow mine envelope below the floor.
        for (int x = -8; x <= 8; x++) {
            for (int z = -6; z <= 6; z++) {
                // Only the outer faces (x ±8, z ±6, y -8 and -2) become bricks, which leaves a 15
                // by 11 by 5 air interior from y -7 to -3.
                for (int y = -8; y <= -2; y++) {
                    boolean shell = x == -8 || x == 8 || z == -6 || z == 6 || y == -8 || y == -2;
                    level.setBlock(floor.offset(x, y, z), shell
                                    ? Blocks.DEEPSLATE_BRICKS.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // Wooden walkways and log supports along both long walls.
        for (int x = -7; x <= 7; x++) {
            for (int z : new int[]{-5, 5}) {
                level.setBlock(floor.offset(x, -7, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
                // -4 % 4 is 0 in Java, so supports stand at x -4, 0 and 4 on both walls, rising
                // from y -6 to -3 above the planks at y -7.
                if (x % 4 == 0) {
                    for (int y = -6; y <= -3; y++) {
                        level.setBlock(floor.offset(x, y, z), Blocks.SPRUCE_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        // Walled gallery whose lower layers are filled with water.
        for (int x = 0; x <= 3; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = -7; y <= -3; y++) {
                    // The z ±2 rows are full-height side walls. The inner three rows get water
                    // only at y -7..-5, which leaves y -4 and -3 as air.
                    if (Math.abs(z) == 2) {
                        level.setBlock(floor.offset(x, y, z), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
                    } else if (y <= -5) {
                        level.setBlock(floor.offset(x, y, z), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        // Iron bars close both ends of the gallery until it is drained.
        for (int z = -1; z <= 1; z++) {
            for (int y = -7; y <= -3; y++) {
                level.setBlock(floor.offset(-1, y, z), Blocks.IRON_BARS.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(floor.offset(4, y, z), Blocks.IRON_BARS.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        // Surface hut over the shaft entrance.
        for (int x = -8; x <= -4; x++) {
            for (int z = -2; z <= 2; z++) {
                // The floor at y -1 skips (-6, 0) so the shaft opening stays clear.
                for (int y = 0; y <= 4; y++) level.setBlock(floor.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                if (x != -6 || z != 0) level.setBlock(floor.offset(x, -1, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        for (int x : new int[]{-8, -4}) {
            for (int z : new int[]{-2, 2}) {
                for (int y = 0; y <= 2; y++) level.setBlock(floor.offset(x, y, z), Blocks.SPRUCE_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        for (int x = -8; x <= -4; x++) {
            for (int z : new int[]{-2, 2}) {
                // Stairs on z -2 face south and those on z 2 face north, both toward the ridge; a
                // slab at y 5 caps z 0.
                level.setBlock(floor.offset(x, 3, z), Blocks.DARK_OAK_STAIRS.defaultBlockState()
                        .setValue(StairBlock.FACING, z < 0 ? Direction.SOUTH : Direction.NORTH), Block.UPDATE_CLIENTS);
            }
            for (int z : new int[]{-1, 1}) {
                level.setBlock(floor.offset(x, 4, z), Blocks.DARK_OAK_STAIRS.defaultBlockState()
                        .setValue(StairBlock.FACING, z < 0 ? Direction.SOUTH : Direction.NORTH), Block.UPDATE_CLIENTS);
            }
            level.setBlock(floor.offset(x, 5, 0), Blocks.DARK_OAK_SLAB.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // The shaft column at (-6, 0) is cleared from y -7 through 2, which cuts through the shell
        // top at y -2. Ladders then replace y -6..1, so y -7 and 2 stay air. Each ladder faces
        // north, so the log column at z 1 backs it.
        for (int y = -7; y <= 2; y++) {
            level.setBlock(floor.offset(-6, y, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(floor.offset(-6, y, 1), Blocks.SPRUCE_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
            if (y >= -6 && y <= 1) {
                level.setBlock(floor.offset(-6, y, 0), Blocks.LADDER.defaultBlockState()
                        .setValue(LadderBlock.FACING, Direction.NORTH), Block.UPDATE_CLIENTS);
            }
        }
        level.setBlock(floor.offset(-7, 0, 0), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (BlockPos light : new BlockPos[]{floor.offset(-7, -6, -3), floor.offset(-6, -6, 3), floor.offset(-2, -6, 2), floor.offset(5, -6, 2), floor.offset(6, -6, -3)}) {
            level.setBlock(light.below(), Blocks.SPRUCE_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(light, Blocks.LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        for (int x = -5; x <= -2; x++) {
            level.setBlock(floor.offset(x, -7, 2), Blocks.RAIL.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        level.setBlock(floor.offset(5, -7, 0), Blocks.RAIL.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Placing from pumps(floor) keeps these blocks at the positions callers get back from
        // pumps.
        for (BlockPos pump : pumps(floor)) {
            level.setBlock(pump.below(), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(pump, ExpeditionBlocks.MINE_PUMP.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        level.setBlock(cache(floor).below(), Blocks.CHISELED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(cache(floor), ExpeditionBlocks.MINE_CACHE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(bonus(floor).below(), Blocks.CHISELED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(bonus(floor), ExpeditionBlocks.MINE_BONUS.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Only water in the inner rows x 0..3, z -1..1 is removed, and only bars in the two end rows;
     * other blocks in range are left untouched.
     */
    static void drain(ServerLevel level, BlockPos floor) {
        for (int x = 0; x <= 3; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -7; y <= -3; y++) {
                    if (level.getBlockState(floor.offset(x, y, z)).is(Blocks.WATER)) {
                        level.setBlock(floor.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        for (int x : new int[]{-1, 4}) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -7; y <= -3; y++) {
                    if (level.getBlockState(floor.offset(x, y, z)).is(Blocks.IRON_BARS)) {
                        // Bars are removed with UPDATE_ALL, which also sends neighbour updates.
                        // The water above is removed with UPDATE_CLIENTS only.
                        level.setBlock(floor.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }
}
