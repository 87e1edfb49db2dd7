/*
 * Builds a stone signal tower around a floor position and supplies the positions its callers rely
 * on. fits checks the height limits, the plot and the world border for the footprint. build clears
 * a 13×13 column, lays foundations, walls, floors, the lookout and the roof, then cuts the spiral
 * stair, doorway and approach. It finally places the terminal and the block at
 * ExpeditionService.towerSecret for it, and returns the terminal position. Later passes overwrite
 * earlier ones, so the order of steps matters. repairHeadroom works on a standing tower and
 * recovers its floor from the terminal, which sits at floor + (0, 0, -2).
 */
package ru.elrirel.expedition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;

import ru.elrirel.land.Plot;
import ru.elrirel.terminal.TerminalBlock;

/**
 * Stone signal tower: a spiral stair climbs the shaft to a lookout platform under a copper roof, with a stepped
 * approach to the south door and the terminal on the ground floor.
 */
public final class SignalTowerStructure {
    public static final int RADIUS = 8;
    public static final int HEIGHT = 27;
    public static final int LOOKOUT_FLOOR = 17;

    /**
     * Sixteen cells walking the square of radius 2 around the central log. spiralStairs advances
     * one cell per step: north along x = 2, then west, south and east.
     */
    private static final int[][] STAIR_RING = {
        {2, 2}, {2, 1}, {2, 0}, {2, -1}, {2, -2}, {1, -2},
        {0, -2}, {-1, -2}, {-2, -2}, {-2, -1}, {-2, 0},
        {-2, 1}, {-2, 2}, {-1, 2}, {0, 2}, {1, 2}
    };

    private SignalTowerStructure() {}

    /**
     * True for the 11×11 square under the tower and for a strip 3 wide south of it, z 6..8, under
     * the approach.
     */
    static boolean needsGround(int x, int z) {
        return Math.abs(x) <= 5 && Math.abs(z) <= 5 || Math.abs(x) <= 1 && z >= 6 && z <= 8;
    }

    public static boolean fits(ServerLevel level, Plot plot, BlockPos floor) {
        // The 4 blocks below the floor match the deepest cobblestone that support places. floor +
        // HEIGHT is the spire top at LOOKOUT_FLOOR + 10. The world border is tested at two
        // opposite corners, the lower north-west one and the upper south-east one.
        return floor.getY() - 4 >= level.getMinY()
                && floor.getY() + HEIGHT < level.getMaxY()
                && Plot.containing(floor.getX() - RADIUS, floor.getZ() - RADIUS).equals(plot)
                && Plot.containing(floor.getX() + RADIUS, floor.getZ() + RADIUS).equals(plot)
                && level.getWorldBorder().isWithinBounds(floor.offset(-RADIUS, 0, -RADIUS))
                && level.getWorldBorder().isWithinBounds(floor.offset(RADIUS, HEIGHT, RADIUS));
    }

    /**
     * The second and third positions lie in the east and north window openings that build cuts at
     * y 7..8 and 13..14.
     */
    public static BlockPos[] clues(BlockPos floor) {
        return new BlockPos[]{
            floor.offset(-4, 2, 0),
            floor.offset(3, 8, 0),
            floor.offset(0, 14, -3),
            floor.offset(3, 19, 0)
        };
    }

    public static BlockPos build(ServerLevel level, BlockPos floor) {
        // Ground height RADIUS blocks south of the centre, where the approach ends; the heightmap
        // gives the first free y above the surface.
        int approachY =
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, floor.getX(), floor.getZ() + RADIUS);
        // The approach descends at most 3 blocks. For example, floor y 70 with approachY 66 gives
        // 4, which is clamped to 3; a surface at or above the floor gives 0.
        int drop = Math.clamp(floor.getY() - approachY, 0, 3);
        for (int x = -RADIUS + 2; x <= RADIUS - 2; x++) {
            for (int z = -RADIUS + 2; z <= RADIUS - 2; z++) {
                for (int y = 0; y <= HEIGHT; y++) {
                    put(level, floor, x, y, z, Blocks.AIR);
                }
                // The foundation covers an octagon: |x| + |z| ≤ 8 clips the corners of the 11×11
                // square, so (5, 4) is left out and (5, 3) is kept.
                if (Math.abs(x) <= 5 && Math.abs(z) <= 5 && Math.abs(x) + Math.abs(z) <= 8) {
                    put(level, floor, x, -1, z, masonry(floor.offset(x, -1, z)));
                    support(level, floor, x, -2, z);
                }
            }
        }
        // A ground storey with a radius-4 wall up to y 4, then a narrower radius-3 shaft from y 5
        // to 16.
        shell(level, floor, 4, 0, 4);
        shell(level, floor, 3, 5, 16);
        for (int sx : new int[]{-1, 1}) {
            for (int sz : new int[]{-1, 1}) {
                for (int y = 0; y <= 4; y++) {
                    put(level, floor, sx * 4, y, sz * 3, masonry(floor.offset(sx * 4, y, sz * 3)));
                    put(level, floor, sx * 3, y, sz * 4, masonry(floor.offset(sx * 3, y, sz * 4)));
                }
                // A stone stair at the foot of each buttress, facing back toward the tower.
                put(level, floor, sx * 5, 0, sz * 3, stair(Blocks.STONE_BRICK_STAIRS, sx > 0 ? Direction.WEST : Direction.EAST));
                put(level, floor, sx * 3, 0, sz * 5, stair(Blocks.STONE_BRICK_STAIRS, sz > 0 ? Direction.NORTH : Direction.SOUTH));
                put(level, floor, sx * 4, 5, sz * 3, Blocks.STONE_BRICK_SLAB);
                put(level, floor, sx * 3, 5, sz * 4, Blocks.STONE_BRICK_SLAB);
            }
        }
        // A full slab ring at y 5 caps the setback where the shaft narrows; a second ring at y 16
        // sits below the lookout.
        trim(level, floor, 4, 5, Blocks.STONE_BRICK_SLAB);
        trim(level, floor, 4, 16, Blocks.STONE_BRICK_SLAB);
        // Two-high windows at y 7 and 13 on each side: the shaft wall cell at distance 3 is cut
        // out, and an open trapdoor facing outward is set one block further out.
        for (int y : new int[]{7, 13}) {
            for (Direction outward : Direction.Plane.HORIZONTAL) {
                for (int h = 0; h < 2; h++) {
                    put(level, floor, outward.getStepX() * 3, y + h, outward.getStepZ() * 3, Blocks.AIR);
                    BlockState shutter = Blocks.COPPER_TRAPDOOR.weathering().exposed().defaultBlockState()
                            .setValue(TrapDoorBlock.FACING, outward).setValue(TrapDoorBlock.OPEN, true);
                    put(level, floor, outward.getStepX() * 4, y + h, outward.getStepZ() * 4, shutter);
                }
            }
        }
        // Plank floors, 5×5 at y -1, 5 and 11, and 9×9 at the lookout; spiralStairs later opens
        // the stair cells at radius 2 through them.
        for (int y : new int[]{-1, 5, 11, LOOKOUT_FLOOR}) {
            int radius = y == LOOKOUT_FLOOR ? 4 : 2;
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) put(level, floor, x, y, z, Blocks.SPRUCE_PLANKS);
            }
        }
        for (int y = 0; y <= LOOKOUT_FLOOR - 1; y++) put(level, floor, 0, y, 0, Blocks.STRIPPED_SPRUCE_LOG);
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                if (Math.abs(x) != 4 && Math.abs(z) != 4) continue;
                put(level, floor, x, LOOKOUT_FLOOR, z, masonry(floor.offset(x, LOOKOUT_FLOOR, z)));
                put(level, floor, x, LOOKOUT_FLOOR + 1, z, masonry(floor.offset(x, LOOKOUT_FLOOR + 1, z)));
                // Crenellation slabs where the other coordinate is a multiple of 3, i.e. -3, 0 and
                // 3 on each side; Java's % also gives 0 for -3.
                if (Math.abs(x) == 4 && z % 3 == 0 || Math.abs(z) == 4 && x % 3 == 0) {
                    put(level, floor, x, LOOKOUT_FLOOR + 2, z, Blocks.STONE_BRICK_SLAB);
                }
            }
        }
        // Corner posts at (±3, ±3) rise to LOOKOUT_FLOOR + 4, where beams run between them along
        // both axes.
        for (int sx : new int[]{-1, 1}) {
            for (int sz : new int[]{-1, 1}) {
                for (int y = LOOKOUT_FLOOR + 1; y <= LOOKOUT_FLOOR + 4; y++) {
                    put(level, floor, sx * 3, y, sz * 3, Blocks.SPRUCE_LOG);
                }
                for (int p = -3; p <= 3; p++) {
                    put(level, floor, sx * 3, LOOKOUT_FLOOR + 4, p,
                            Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
                    put(level, floor, p, LOOKOUT_FLOOR + 4, sz * 3,
                            Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
                }
            }
        }
        // An 11×11 roof with a slab rim at distance 5, a copper ring at 4 and planks inside. A 7×7
        // copper-slab layer with a copper core and a chiseled cap follows, then the fence spire.
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                boolean edge = Math.abs(x) == 5 || Math.abs(z) == 5;
                put(level, floor, x, LOOKOUT_FLOOR + 5, z, edge
                        ? Blocks.STONE_BRICK_SLAB
                        : Math.abs(x) == 4 || Math.abs(z) == 4
                        ? Blocks.CUT_COPPER.weathering().exposed()
                        : Blocks.SPRUCE_PLANKS);
            }
        }
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                put(level, floor, x, LOOKOUT_FLOOR + 6, z, Blocks.CUT_COPPER_SLAB.weathering().weathered());
            }
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                put(level, floor, x, LOOKOUT_FLOOR + 6, z, Blocks.CUT_COPPER.weathering().exposed());
            }
        }
        put(level, floor, 0, LOOKOUT_FLOOR + 7, 0, Blocks.CHISELED_STONE_BRICKS);
        for (int y = LOOKOUT_FLOOR + 8; y <= LOOKOUT_FLOOR + 10; y++) {
            put(level, floor, 0, y, 0, Blocks.SPRUCE_FENCE);
        }
        // A small copper flag east of the spire. The fence at +9 is set again with EAST so it
        // joins the copper beside it.
        put(level, floor, 1, LOOKOUT_FLOOR + 9, 0, Blocks.CUT_COPPER.weathering().exposed());
        put(level, floor, 2, LOOKOUT_FLOOR + 9, 0, Blocks.CUT_COPPER.weathering().weathered());
        put(level, floor, 2, LOOKOUT_FLOOR + 8, 0,
                Blocks.CUT_COPPER_SLAB.weathering().exposed().defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        put(level, floor, 0, LOOKOUT_FLOOR + 9, 0,
                Blocks.SPRUCE_FENCE.defaultBlockState().setValue(FenceBlock.EAST, true));
        put(level, floor, 0, LOOKOUT_FLOOR + 1, 0, Blocks.CUT_COPPER.weathering().exposed());
        put(level, floor, 0, LOOKOUT_FLOOR + 2, 0, Blocks.LANTERN);
        put(level, floor, 3, LOOKOUT_FLOOR + 1, 0, Blocks.CHISELED_STONE_BRICKS);
        // Runs after the floors so that its air opens the stair cells through them. It runs before
        // the torches, which it would otherwise remove: step 7 at (-1, 5, -2) clears y 6..8,
        // including the torch at y 8.
        spiralStairs(level, floor);
        for (int y : new int[]{2, 8, 14}) {
            // Each south-facing wall torch hangs on a log set into the shaft wall just north of
            // it.
            put(level, floor, -1, y, -2,
                    Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.SOUTH));
            put(level, floor, -1, y, -3, Blocks.SPRUCE_LOG);
        }
        // South doorway framed by logs, with a copper awning and hanging lanterns.
        for (int x = -1; x <= 1; x++) {
            for (int z = 3; z <= 4; z++) for (int y = 0; y <= 2; y++) put(level, floor, x, y, z, Blocks.AIR);
        }
        for (int x = -2; x <= 2; x++) {
            put(level, floor, x, 3, 4,
                    Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        }
        // Log jambs at x ±2 under the lintel. Awning slabs at z 5 carry lanterns hanging below
        // them at (±2, 3, 5).
        for (int y = 0; y <= 2; y++) for (int x : new int[]{-2, 2}) put(level, floor, x, y, 4, Blocks.SPRUCE_LOG);
        for (int x = -2; x <= 2; x++) put(level, floor, x, 4, 5, Blocks.CUT_COPPER_SLAB.weathering().exposed());
        for (int x : new int[]{-2, 2}) {
            put(level, floor, x, 3, 5,
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        approach(level, floor, drop);
        BlockPos console = floor.offset(0, 0, -2);
        // The terminal faces south, toward the doorway.
        level.setBlock(console, ExpeditionBlocks.TOWER_TERMINAL.defaultBlockState().setValue(TerminalBlock.FACING, Direction.SOUTH), Block.UPDATE_CLIENTS);
        level.setBlock(ExpeditionService.towerSecret(console), ExpeditionBlocks.SECRET_CACHE.defaultBlockState(), Block.UPDATE_CLIENTS);
        return console;
    }

    private static void spiralStairs(ServerLevel level, BlockPos floor) {
        int rise = 0;
        // Steps 0..24 give 25 cells, one and a half turns of the ring. Every fourth step is a flat
        // plank landing at a corner and does not rise, so the climb is 18 blocks. Step 0 sits at y
        // -1 on (2, 2), and step 24 at y 17 on (-2, -2), level with the lookout floor.
        for (int step = 0; step <= 24; step++) {
            int[] cell = STAIR_RING[step % STAIR_RING.length];
            int x = cell[0];
            int z = cell[1];
            boolean landing = step % 4 == 0;
            if (!landing) rise++;
            int y = rise - 1;
            // Each quarter of the ring faces its direction of travel: steps 1..3 move north along
            // x = 2, steps 5..7 move west along z = -2, and so on.
            Direction facing = switch ((step % 16) / 4) {
                case 0 -> Direction.NORTH;
                case 1 -> Direction.WEST;
                case 2 -> Direction.SOUTH;
                default -> Direction.EAST;
            };
            put(level, floor, x, y, z, landing
                    ? Blocks.SPRUCE_PLANKS.defaultBlockState()
                    : stair(Blocks.SPRUCE_STAIRS, facing));
            // Three blocks of air above every tread give headroom through the floors the spiral
            // crosses.
            put(level, floor, x, y + 1, z, Blocks.AIR);
            put(level, floor, x, y + 2, z, Blocks.AIR);
            put(level, floor, x, y + 3, z, Blocks.AIR);
        }
    }

    /**
     * Removes plank blocks that sit three blocks above a stair tread or landing in an already built tower;
     * returns the number of ceiling blocks removed.
     */
    static int repairHeadroom(ServerLevel level, BlockPos console) {
        // Returns 0 unless the terminal's chunk is loaded and still holds the tower terminal.
        if (!level.hasChunkAt(console) || !level.getBlockState(console).is(ExpeditionBlocks.TOWER_TERMINAL)) return 0;
        BlockPos floor = console.offset(0, 0, 2);
        // Each entry is {dx, y, dz, kind}, naming a ceiling cell. kind 1 expects a plank landing
        // three blocks below and 0 a stair. For example, {2, 5, -2, 1} checks (2, 2, -2), the
        // landing of step 4, and {2, 5, -1, 0} checks (2, 2, -1), the stair of step 3.
        int[][] hazards = {{2, 5, -1, 0}, {2, 5, -2, 1}, {-2, 11, 1, 0}, {-2, 11, 2, 1}, {2, LOOKOUT_FLOOR, -1, 0}, {2, LOOKOUT_FLOOR, -2, 1}};
        // All six chunks must be loaded before any block changes, so an unloaded chunk cannot
        // leave the repair half done.
        for (int[] hazard : hazards) if (!level.hasChunkAt(floor.offset(hazard[0], hazard[1], hazard[2]))) return 0;
        int opened = 0;
        for (int[] hazard : hazards) {
            BlockPos ceiling = floor.offset(hazard[0], hazard[1], hazard[2]);
            BlockState tread = level.getBlockState(ceiling.below(3));
            // A block is removed only while it is still planks over the expected tread. Other
            // blocks stay, and a repeat call finds air and counts nothing.
            if (level.getBlockState(ceiling).is(Blocks.SPRUCE_PLANKS)
                    && tread.is(hazard[3] == 1 ? Blocks.SPRUCE_PLANKS : Blocks.SPRUCE_STAIRS)) {
                level.setBlock(ceiling, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                opened++;
            }
        }
        return opened;
    }

    private static void approach(ServerLevel level, BlockPos floor, int drop) {
        for (int z = 4; z <= RADIUS; z++) {
            for (int x = -1; x <= 1; x++) {
                // Worked example with drop 2: z 4 is masonry at y -1, z 5 a stair at -1, z 6 a
                // stair at -2, and z 7 and 8 masonry at -3. With drop 0, every cell is masonry at
                // y -1.
                int descent = Math.min(z - 4, drop);
                int y = -1 - descent;
                boolean step = z > 4 && z <= 4 + drop;
                if (step) y++;
                // Clears the space above the path cell up to y 2, the doorway's top.
                for (int clear = y + 1; clear <= 2; clear++) put(level, floor, x, clear, z, Blocks.AIR);
                put(level, floor, x, y, z, step
                        ? stair(Blocks.STONE_BRICK_STAIRS, Direction.NORTH)
                        : masonry(floor.offset(x, y, z)).defaultBlockState());
                support(level, floor, x, y - 1, z);
            }
        }
    }

    private static void shell(ServerLevel level, BlockPos floor, int radius, int bottom, int top) {
        for (int y = bottom; y <= top; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) != radius && Math.abs(z) != radius) continue;
                    // Chiseled bricks mark the corners where y is a multiple of 6: y 0 on the
                    // ground storey, and y 6 and 12 on the shaft.
                    put(level, floor, x, y, z, Math.abs(x) == radius && Math.abs(z) == radius && y % 6 == 0
                            ? Blocks.CHISELED_STONE_BRICKS
                            : masonry(floor.offset(x, y, z)));
                }
            }
        }
    }

    private static void trim(ServerLevel level, BlockPos floor, int radius, int y, Block block) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (Math.abs(x) == radius || Math.abs(z) == radius) put(level, floor, x, y, z, block);
            }
        }
    }

    private static Block masonry(BlockPos pos) {
        // Hashes absolute coordinates, so a position always gets the same block and overlapping
        // passes agree.
        long hash = pos.getX() * 73428767L ^ pos.getZ() * 912931L ^ pos.getY() * 19349663L;
        // floorMod keeps the result in 0..15 even for negative hashes. 0..2 gives mossy bricks (3
        // in 16), 3..4 cracked, 5 mossy cobblestone, and 6..15 plain stone bricks.
        int value = Math.floorMod(hash ^ (hash >>> 13), 16);
        return value < 3 ? Blocks.MOSSY_STONE_BRICKS
                : value < 5 ? Blocks.CRACKED_STONE_BRICKS : value == 5 ? Blocks.MOSSY_COBBLESTONE : Blocks.STONE_BRICKS;
    }

    /**
     * Fills cobblestone downward while the block is replaceable, stopping at the first block that
     * is not, or after filling y -4, the depth fits reserves.
     */
    private static void support(ServerLevel level, BlockPos floor, int x, int y, int z) {
        while (y >= -4 && level.getBlockState(floor.offset(x, y, z)).canBeReplaced()) put(level, floor, x, y--, z, Blocks.COBBLESTONE);
    }

    private static BlockState stair(Block block, Direction direction) {
        return block.defaultBlockState().setValue(StairBlock.FACING, direction);
    }

    private static void put(ServerLevel level, BlockPos floor, int x, int y, int z, Block block) {
        put(level, floor, x, y, z, block.defaultBlockState());
    }

    private static void put(ServerLevel level, BlockPos floor, int x, int y, int z, BlockState state) {
        level.setBlock(floor.offset(x, y, z), state, Block.UPDATE_CLIENTS);
    }
}
