/*
 * Carves a two-level mine into one plot and returns the points where it can be entered. create
 * picks a surface spot for the shaft on a line one block inside the plot edge, choosing the one
 * closest to the home spawn, and sets two floor heights below it. It then builds the upper and
 * lower ring galleries, sets ore veins into their walls, drops a ladder shaft through both levels
 * and finishes with a roofed headframe. Later steps overwrite parts of earlier ones, so the call
 * order in create matters. Blocks are written with flag 2, which sends each change to clients
 * without notifying neighbours.
 */
package ru.elrirel.land;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.levelgen.Heightmap;

/** Builds the starter mine inside one plot. */
public final class StarterMine {
    /**
     * Each level's total equals the block count of the veins placeOres uses, e.g. two VEIN_7 coal
     * veins give 14 on the upper level, so a changed vein shape or call must be matched here.
     */
    public static final int UPPER_COAL_ORE = 14;
    public static final int UPPER_COPPER_ORE = 8;
    public static final int UPPER_IRON_ORE = 3;
    public static final int LOWER_COAL_ORE = 8;
    public static final int LOWER_IRON_ORE = 7;
    public static final int LOWER_REDSTONE_ORE = 8;
    /**
     * Totals for both levels, e.g. coal 14 + 8 = 22 and iron 3 + 7 = 10.
     */
    public static final int COAL_ORE = UPPER_COAL_ORE + LOWER_COAL_ORE;
    public static final int COPPER_ORE = UPPER_COPPER_ORE;
    public static final int IRON_ORE = UPPER_IRON_ORE + LOWER_IRON_ORE;
    public static final int REDSTONE_ORE = LOWER_REDSTONE_ORE;
    /**
     * The upper floor lies UPPER_DEPTH below the shaft top and the lower floor LEVEL_GAP below
     * that, e.g. a top at y 70 gives floors at 58 and 46.
     */
    public static final int UPPER_DEPTH = 12;
    public static final int LEVEL_GAP = 12;

    /**
     * Nested square rings in plot-local coordinates: the stone shell spans 2 to 29, the corridor 3
     * to 28 with one stone block left on each side, and the rail loop 4 to 27 runs down the
     * corridor's middle line.
     */
    private static final int SHELL_MIN = 2;
    private static final int SHELL_MAX = 29;
    private static final int GALLERY_MIN = 3;
    private static final int GALLERY_MAX = 28;
    private static final int TRACK_MIN = 4;
    private static final int TRACK_MAX = 27;
    /**
     * Positions along each side where timber frames cross the corridor; placeLighting hangs its
     * torches on the frames at 8 and 20, so those two must stay.
     */
    private static final int[] SUPPORT_POSITIONS = {8, 14, 20};
    /**
     * Vein shapes as {along the wall, into the wall, up} offsets from the anchor; the suffix is
     * the block count.
     */
    private static final int[][] VEIN_3 = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}};
    private static final int[][] VEIN_4 = {{0, 0, 0}, {1, 0, 0}, {0, 0, 1}, {1, 1, 0}};
    private static final int[][] VEIN_7 = {
            {0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {0, 0, 1},
            {1, 0, 1}, {1, 1, 0}, {2, 1, 0}
    };
    private static final int[][] VEIN_8 = {
            {0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {0, 0, 1},
            {1, 0, 1}, {1, 1, 0}, {2, 1, 0}, {1, 1, 1}
    };

    /**
     * The surface cell in front of the top ladder, the shaft top, and one spot in each gallery one
     * block above the rail layer.
     */
    public record Layout(BlockPos entrance, BlockPos shaft, BlockPos upperGallery, BlockPos lowerGallery) {
    }

    /**
     * top is the first free cell above the surface, inward points from the plot edge into the
     * plot, and a lower score is better.
     */
    private record Shaft(BlockPos top, Direction inward, long score) {
    }

    private StarterMine() {
    }

    public static Layout create(ServerLevel level, LandState.Home home) {
        BlockPos spawn = new BlockPos(home.x(), home.y(), home.z());
        Shaft shaft = findShaft(level, home.plot(), spawn);
        int upperFloor = shaft.top().getY() - UPPER_DEPTH;
        int lowerFloor = upperFloor - LEVEL_GAP;
        // The lower floor's stone lies at lowerFloor - 1 and must be above the world minimum; this
        // runs before any block is placed, so a failure leaves the plot untouched.
        if (lowerFloor - 1 <= level.getMinY()) {
            throw new IllegalArgumentException("Starter mine is below the build limit");
        }

        buildGallery(level, home.plot(), upperFloor, 0, shaft.top());
        buildGallery(level, home.plot(), lowerFloor, 1, shaft.top());
        placeOres(level, home.plot(), upperFloor, lowerFloor);
        buildShaft(level, shaft, upperFloor, lowerFloor);
        buildHeadframe(level, shaft);

        // The headframe leaves this cell as air, so it is where a player steps off the top ladder.
        BlockPos entrance = shaft.top().relative(shaft.inward()).immutable();
        // Local (16, 4) is mid-corridor on the upper level's north side and (27, 16) on the lower
        // level's east side.
        BlockPos upperGallery = at(home.plot(), 16, 4, upperFloor + 1).immutable();
        BlockPos lowerGallery = at(home.plot(), 27, 16, lowerFloor + 1).immutable();
        return new Layout(entrance, shaft.top().immutable(), upperGallery, lowerGallery);
    }

    /**
     * Tries 22 positions on each of the four lines at local 3 or 28, each paired with the
     * direction facing into the plot, and keeps the lowest score. On ties the earlier candidate
     * wins, so a smaller along wins, and at one along the order is x 3, x 28, z 3, z 28.
     */
    private static Shaft findShaft(ServerLevel level, Plot plot, BlockPos spawn) {
        Shaft best = null;
        for (int along = 5; along < TRACK_MAX; along++) {
            best = chooseShaft(level, plot, spawn, best, 3, along, Direction.EAST);
            best = chooseShaft(level, plot, spawn, best, 28, along, Direction.WEST);
            best = chooseShaft(level, plot, spawn, best, along, 3, Direction.SOUTH);
            best = chooseShaft(level, plot, spawn, best, along, 28, Direction.NORTH);
        }
        if (best == null) {
            throw new IllegalArgumentException("Starter mine has no entrance");
        }
        return best;
    }

    private static Shaft chooseShaft(
            ServerLevel level,
            Plot plot,
            BlockPos spawn,
            Shaft current,
            int localX,
            int localZ,
            Direction inward
    ) {
        int x = plot.x() * Plot.SIZE + localX;
        int z = plot.z() * Plot.SIZE + localZ;
        // This heightmap gives the first y above the highest motion-blocking non-leaf block, and
        // fluids count as motion-blocking, so water surfaces are found too.
        int naturalY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos top = new BlockPos(x, naturalY, z);
        long score = score(spawn, top);
        // The cell below top is the surface block the headframe deck replaces. Fluid there adds
        // 10,000, so a wet spot beats a dry one only when the dry one's base score is more than
        // 10,000 higher.
        boolean wet = !level.getFluidState(new BlockPos(x, naturalY - 1, z)).isEmpty();
        if (wet) {
            score += 10_000L;
        }
        // Strict less-than keeps the current best on a tie.
        return current == null || score < current.score() ? new Shaft(top, inward, score) : current;
    }

    /**
     * Squared horizontal distance weighs 4 and height difference 16, e.g. spawn (100, 70, 100) and
     * top (103, 72, 105) give (9 + 25) * 4 + 2 * 16 = 168.
     */
    private static long score(BlockPos spawn, BlockPos top) {
        long dx = spawn.getX() - top.getX();
        long dz = spawn.getZ() - top.getZ();
        return (dx * dx + dz * dz) * 4L + Math.abs(spawn.getY() - top.getY()) * 16L;
    }

    /**
     * Fills a five-high stone shell from floorY - 1 to floorY + 3, then hollows a three-high
     * corridor from floorY to floorY + 2, leaving stone as floor and ceiling. levelIndex 0 is the
     * upper level and 1 the lower; it shifts the floor pattern and picks the cobweb and rail-gap
     * sets.
     */
    private static void buildGallery(ServerLevel level, Plot plot, int floorY, int levelIndex, BlockPos shaftTop) {
        for (int x = SHELL_MIN; x <= SHELL_MAX; x++) {
            for (int z = SHELL_MIN; z <= SHELL_MAX; z++) {
                if (!shell(x, z)) {
                    continue;
                }
                for (int y = floorY - 1; y <= floorY + 3; y++) {
                    level.setBlock(at(plot, x, z, y), Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }
        for (int x = GALLERY_MIN; x <= GALLERY_MAX; x++) {
            for (int z = GALLERY_MIN; z <= GALLERY_MAX; z++) {
                if (!gallery(x, z)) {
                    continue;
                }
                BlockPos floor = at(plot, x, z, floorY - 1);
                // About 2 in 29 floor cells vary, e.g. upper level x 4, z 3 gives 124 + 51 = 175,
                // and 175 mod 29 = 1, so mossy cobblestone.
                int pattern = Math.floorMod(x * 31 + z * 17 + levelIndex * 13, 29);
                if (pattern == 0) {
                    level.setBlock(floor, Blocks.GRAVEL.defaultBlockState(), 2);
                } else if (pattern == 1) {
                    level.setBlock(floor, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), 2);
                }
                for (int y = floorY; y <= floorY + 2; y++) {
                    level.setBlock(at(plot, x, z, y), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        // placeLighting must follow placeSupports, because its wall torches hang on the support
        // beams.
        placeSupports(level, plot, floorY);
        placeLighting(level, plot, floorY);
        placeCobwebs(level, plot, floorY, levelIndex);
        placeTracks(level, plot, floorY, levelIndex, shaftTop);
    }

    /**
     * Each position gets one frame per side: a first cell of 3 spans the near corridor 3 to 5 and
     * GALLERY_MAX - 2 = 26 the far one 26 to 28.
     */
    private static void placeSupports(ServerLevel level, Plot plot, int floorY) {
        for (int along : SUPPORT_POSITIONS) {
            supportAcrossZ(level, plot, along, GALLERY_MIN, floorY);
            supportAcrossZ(level, plot, along, GALLERY_MAX - 2, floorY);
            supportAcrossX(level, plot, GALLERY_MIN, along, floorY);
            supportAcrossX(level, plot, GALLERY_MAX - 2, along, floorY);
        }
    }

    /**
     * Fences stand two high on the two outer cells, leaving the middle cell where the rail runs
     * open; the beam at floorY + 2 lies along Z to span all three.
     */
    private static void supportAcrossZ(ServerLevel level, Plot plot, int x, int firstZ, int floorY) {
        for (int z : new int[]{firstZ, firstZ + 2}) {
            for (int y = floorY; y <= floorY + 1; y++) {
                level.setBlock(at(plot, x, z, y), Blocks.OAK_FENCE.defaultBlockState(), 2);
            }
        }
        BlockState beam = Blocks.OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
        for (int z = firstZ; z <= firstZ + 2; z++) {
            level.setBlock(at(plot, x, z, floorY + 2), beam, 2);
        }
    }

    /**
     * The same frame turned to span a corridor running along Z, with the beam along X.
     */
    private static void supportAcrossX(ServerLevel level, Plot plot, int firstX, int z, int floorY) {
        for (int x : new int[]{firstX, firstX + 2}) {
            for (int y = floorY; y <= floorY + 1; y++) {
                level.setBlock(at(plot, x, z, y), Blocks.OAK_FENCE.defaultBlockState(), 2);
            }
        }
        BlockState beam = Blocks.OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        for (int x = firstX; x <= firstX + 2; x++) {
            level.setBlock(at(plot, x, z, floorY + 2), beam, 2);
        }
    }

    /**
     * Each torch sits one block past a frame at 8 or 20, facing away from it, so the frame's beam
     * holds it: at x 9, z 4 facing east it hangs on the beam at x 8.
     */
    private static void placeLighting(ServerLevel level, Plot plot, int floorY) {
        for (int along : new int[]{8, 20}) {
            wallTorch(level, at(plot, along + 1, GALLERY_MIN + 1, floorY + 2), Direction.EAST);
            wallTorch(level, at(plot, along + 1, GALLERY_MAX - 1, floorY + 2), Direction.EAST);
            wallTorch(level, at(plot, GALLERY_MIN + 1, along + 1, floorY + 2), Direction.SOUTH);
            wallTorch(level, at(plot, GALLERY_MAX - 1, along + 1, floorY + 2), Direction.SOUTH);
        }
    }

    private static void wallTorch(ServerLevel level, BlockPos pos, Direction facing) {
        level.setBlock(pos, Blocks.WALL_TORCH.defaultBlockState()
                .setValue(WallTorchBlock.FACING, facing), 2);
    }

    /**
     * Six cobwebs per level at floorY + 2, all on corridor edge cells (3, 5, 26 or 28), clear of
     * the rail line.
     */
    private static void placeCobwebs(ServerLevel level, Plot plot, int floorY, int levelIndex) {
        int[][] upper = {{GALLERY_MIN + 4, GALLERY_MIN}, {24, 5}, {9, GALLERY_MAX},
                {22, GALLERY_MAX - 2}, {GALLERY_MIN, 17}, {GALLERY_MAX, 13}};
        int[][] lower = {{11, GALLERY_MIN}, {20, 5}, {GALLERY_MIN + 4, GALLERY_MAX - 2},
                {24, GALLERY_MAX}, {GALLERY_MIN, 12}, {GALLERY_MAX, 21}};
        for (int[] position : levelIndex == 0 ? upper : lower) {
            level.setBlock(
                    at(plot, position[0], position[1], floorY + 2),
                    Blocks.COBWEB.defaultBlockState(),
                    2
            );
        }
    }

    private static void placeTracks(ServerLevel level, Plot plot, int floorY, int levelIndex, BlockPos shaftTop) {
        // floorMod maps negative world coordinates into 0 to SIZE - 1 as well.
        int shaftX = Math.floorMod(shaftTop.getX(), Plot.SIZE);
        int shaftZ = Math.floorMod(shaftTop.getZ(), Plot.SIZE);
        for (int x = TRACK_MIN; x <= TRACK_MAX; x++) {
            for (int z = TRACK_MIN; z <= TRACK_MAX; z++) {
                RailShape shape = railShape(x, z);
                if (shape == null || (x == shaftX && z == shaftZ) || brokenTrack(levelIndex, x, z)) {
                    continue;
                }
                level.setBlock(
                        at(plot, x, z, floorY),
                        Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, shape),
                        2
                );
            }
        }
    }

    /**
     * Returns the rail for a cell on the 4 to 27 loop, or null off it; corners curve toward both
     * neighbours, e.g. (4, 4) is SOUTH_EAST because the loop goes on at (4, 5) and (5, 4).
     */
    private static RailShape railShape(int x, int z) {
        if (x == TRACK_MIN && z == TRACK_MIN) {
            return RailShape.SOUTH_EAST;
        }
        if (x == TRACK_MAX && z == TRACK_MIN) {
            return RailShape.SOUTH_WEST;
        }
        if (x == TRACK_MAX && z == TRACK_MAX) {
            return RailShape.NORTH_WEST;
        }
        if (x == TRACK_MIN && z == TRACK_MAX) {
            return RailShape.NORTH_EAST;
        }
        if ((z == TRACK_MIN || z == TRACK_MAX) && x > TRACK_MIN && x < TRACK_MAX) {
            return RailShape.EAST_WEST;
        }
        if ((x == TRACK_MIN || x == TRACK_MAX) && z > TRACK_MIN && z < TRACK_MAX) {
            return RailShape.NORTH_SOUTH;
        }
        return null;
    }

    /**
     * Four gaps per level, one on each side of the loop, so neither rail ring is closed.
     */
    private static boolean brokenTrack(int levelIndex, int x, int z) {
        int[][] breaks = levelIndex == 0
                ? new int[][]{{16, TRACK_MIN}, {TRACK_MAX, 20}, {9, TRACK_MAX}, {TRACK_MIN, 11}}
                : new int[][]{{21, TRACK_MIN}, {TRACK_MAX, 12}, {15, TRACK_MAX}, {TRACK_MIN, 23}};
        for (int[] gap : breaks) {
            if (gap[0] == x && gap[1] == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each anchor lies in the shell's inner wall, one block from the corridor, with depth pointing
     * away from the corridor, so each vein starts at floor + 1 in the wall face and reaches back
     * into the rock.
     */
    private static void placeOres(ServerLevel level, Plot plot, int upperFloor, int lowerFloor) {
        placeVein(level, plot, 12, 6, upperFloor + 1, Direction.SOUTH, Blocks.COAL_ORE, VEIN_7);
        placeVein(level, plot, 18, 25, upperFloor + 1, Direction.NORTH, Blocks.COAL_ORE, VEIN_7);
        placeVein(level, plot, 6, 8, upperFloor + 1, Direction.EAST, Blocks.COPPER_ORE, VEIN_4);
        placeVein(level, plot, 25, 23, upperFloor + 1, Direction.WEST, Blocks.COPPER_ORE, VEIN_4);
        placeVein(level, plot, 25, 6, upperFloor + 1, Direction.SOUTH, Blocks.IRON_ORE, VEIN_3);

        placeVein(level, plot, 8, 25, lowerFloor + 1, Direction.NORTH, Blocks.COAL_ORE, VEIN_8);
        placeVein(level, plot, 6, 18, lowerFloor + 1, Direction.EAST, Blocks.IRON_ORE, VEIN_4);
        placeVein(level, plot, 25, 12, lowerFloor + 1, Direction.WEST, Blocks.IRON_ORE, VEIN_3);
        placeVein(level, plot, 20, 6, lowerFloor + 1, Direction.SOUTH, Blocks.REDSTONE_ORE, VEIN_8);
    }

    private static void placeVein(
            ServerLevel level,
            Plot plot,
            int localX,
            int localZ,
            int y,
            Direction depth,
            Block ore,
            int[][] shape
    ) {
        BlockPos anchor = at(plot, localX, localZ, y);
        // Turning depth clockwise runs offset[0] along the wall: depth SOUTH gives tangent WEST,
        // so VEIN_7's {2, 1, 0} from (12, 6) lands at local (10, 7).
        Direction tangent = depth.getClockWise();
        for (int[] offset : shape) {
            level.setBlock(
                    anchor.relative(tangent, offset[0])
                            .relative(depth, offset[1])
                            .above(offset[2]),
                    ore.defaultBlockState(),
                    2
            );
        }
    }

    /**
     * Runs a ladder from the lower floor up to the shaft top, with a stripped log on the outward
     * side for each rung to hang on. Between levels it first lays a 3x3 cobblestone plug, which
     * the ladder and log then partly replace; the shaft always lies in a corridor, so the plug is
     * skipped at gallery heights to keep it open.
     */
    private static void buildShaft(ServerLevel level, Shaft shaft, int upperFloor, int lowerFloor) {
        Direction outward = shaft.inward().getOpposite();
        for (int y = lowerFloor; y <= shaft.top().getY(); y++) {
            BlockPos center = new BlockPos(shaft.top().getX(), y, shaft.top().getZ());
            if (!insideGallery(y, upperFloor) && !insideGallery(y, lowerFloor)) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        level.setBlock(center.offset(dx, 0, dz), Blocks.COBBLESTONE.defaultBlockState(), 2);
                    }
                }
            }
            level.setBlock(center.relative(outward), Blocks.STRIPPED_OAK_LOG.defaultBlockState(), 2);
            level.setBlock(center, Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, shaft.inward()), 2);
        }
        // Clears the three cells in front of the ladder at each floor; with the shaft at local 3
        // or 28 this is the loop's line at 4 or 27, so a rail there is removed.
        for (int floor : new int[]{upperFloor, lowerFloor}) {
            for (int up = 0; up <= 2; up++) {
                BlockPos center = new BlockPos(shaft.top().getX(), floor + up, shaft.top().getZ());
                level.setBlock(center.relative(shaft.inward()), Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /**
     * True for a gallery's three air rows, floor to floor + 2.
     */
    private static boolean insideGallery(int y, int floor) {
        return y >= floor && y <= floor + 2;
    }

    /**
     * Over a 5x5 area on the shaft top, the layer below becomes a plank deck with a cobblestone
     * rim, its centre keeping buildShaft's ladder, and eight layers above are cleared. Four-high
     * corner posts, a beam at height 3, the roof and two torches follow. The clearing removes the
     * casing, ladder and log buildShaft left at the top, so those are placed again at the end.
     */
    private static void buildHeadframe(ServerLevel level, Shaft shaft) {
        BlockPos top = shaft.top();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos floor = top.offset(dx, -1, dz);
                if (dx != 0 || dz != 0) {
                    level.setBlock(
                            floor,
                            (Math.abs(dx) == 2 || Math.abs(dz) == 2
                                    ? Blocks.COBBLESTONE : Blocks.OAK_PLANKS).defaultBlockState(),
                            2
                    );
                }
                for (int up = 0; up <= 7; up++) {
                    level.setBlock(top.offset(dx, up, dz), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        for (int dx : new int[]{-2, 2}) {
            for (int dz : new int[]{-2, 2}) {
                for (int up = 0; up <= 3; up++) {
                    level.setBlock(top.offset(dx, up, dz), Blocks.STRIPPED_OAK_LOG.defaultBlockState(), 2);
                }
            }
        }
        // The beam crosses the approach, e.g. an EAST-facing shaft gets a beam along Z from z - 2
        // to z + 2.
        Direction.Axis axis = shaft.inward().getAxis() == Direction.Axis.X
                ? Direction.Axis.Z : Direction.Axis.X;
        BlockState beam = Blocks.OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis);
        for (int cross = -2; cross <= 2; cross++) {
            BlockPos roof = shaft.inward().getAxis() == Direction.Axis.X
                    ? top.offset(0, 3, cross)
                    : top.offset(cross, 3, 0);
            level.setBlock(roof, beam, 2);
        }
        buildRoof(level, shaft);
        for (int side : new int[]{-2, 2}) {
            BlockPos torch = shaft.inward().getAxis() == Direction.Axis.X
                    ? top.offset(0, 0, side)
                    : top.offset(side, 0, 0);
            level.setBlock(torch, Blocks.TORCH.defaultBlockState(), 2);
        }
        // The backing log goes in before the ladder, then the cell in front becomes the entrance.
        level.setBlock(top.relative(shaft.inward().getOpposite()),
                Blocks.STRIPPED_OAK_LOG.defaultBlockState(), 2);
        level.setBlock(top, Blocks.LADDER.defaultBlockState()
                .setValue(LadderBlock.FACING, shaft.inward()), 2);
        level.setBlock(top.relative(shaft.inward()), Blocks.AIR.defaultBlockState(), 2);
    }

    /**
     * A gable whose rows run along inward: height falls one per step across, 6 at the ridge, then
     * 5 and 4, so the edge planks at top + 4 sit just above the corner posts, which end at top +
     * 3.
     */
    private static void buildRoof(ServerLevel level, Shaft shaft) {
        BlockPos top = shaft.top();
        Direction along = shaft.inward();
        Direction cross = along.getClockWise();
        BlockState ridge = Blocks.STRIPPED_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, along.getAxis());
        for (int length = -2; length <= 2; length++) {
            for (int side = -2; side <= 2; side++) {
                BlockPos position = top.relative(along, length)
                        .relative(cross, side)
                        .above(6 - Math.abs(side));
                level.setBlock(
                        position,
                        side == 0 ? ridge : Blocks.SPRUCE_PLANKS.defaultBlockState(),
                        2
                );
            }
        }
    }

    /**
     * Band within 4 of either shell bound on either axis, local 2 to 6 or 25 to 29; callers bound
     * the other axis.
     */
    private static boolean shell(int x, int z) {
        return x <= SHELL_MIN + 4 || x >= SHELL_MAX - 4
                || z <= SHELL_MIN + 4 || z >= SHELL_MAX - 4;
    }

    /**
     * The corridor band, local 3 to 5 or 26 to 28, one cell inside the shell's edges.
     */
    private static boolean gallery(int x, int z) {
        return x <= GALLERY_MIN + 2 || x >= GALLERY_MAX - 2
                || z <= GALLERY_MIN + 2 || z >= GALLERY_MAX - 2;
    }

    /**
     * Turns plot-local x and z into world coordinates; y is already absolute.
     */
    private static BlockPos at(Plot plot, int localX, int localZ, int y) {
        return new BlockPos(plot.x() * Plot.SIZE + localX, y, plot.z() * Plot.SIZE + localZ);
    }
}
