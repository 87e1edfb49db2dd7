/*
 * Builds a round domed hall around a floor position and gives the fixed offsets of its interactive
 * blocks. build first sweeps a disk of radius RADIUS: it clears the disk, lays a deepslate
 * foundation with a quartz floor, and raises a roof and a rim wall on the inner radius-10 disk.
 * The furnishing passes after that overwrite blocks already placed, so their order matters.
 * lenses, notes and archive return the same offsets that build places blocks at, so callers can
 * find those blocks again.
 */
package ru.elrirel.expedition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;

import ru.elrirel.land.Plot;

/**
 * Купол обсерватории на круглом основании: стеклянная крыша с медными рёбрами, три линзы на постаментах,
 * заметки и архив у южного входа.
 */
public final class ObservatoryStructure {
    public static final int RADIUS = 12;
    public static final int HEIGHT = 13;

    /**
     * Sends each change to clients and suppresses drops from replaced blocks; the neighbour-update
     * flag is not set.
     */
    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS;

    private ObservatoryStructure() {}

    /**
     * True only if the plots containing both diagonal corners of the footprint, (x-12, z-12) and
     * (x+12, z+12), equal the given plot.
     */
    public static boolean fits(Plot plot, BlockPos floor) {
        return Plot.containing(floor.getX() - RADIUS, floor.getZ() - RADIUS).equals(plot)
                && Plot.containing(floor.getX() + RADIUS, floor.getZ() + RADIUS).equals(plot);
    }

    /** Позиции трёх линз на постаментах зала. */
    public static BlockPos[] lenses(BlockPos floor) {
        return new BlockPos[]{floor.offset(-6, 1, -3), floor.offset(0, 1, -6), floor.offset(6, 1, -3)};
    }

    public static BlockPos notes(BlockPos floor) {
        return floor.offset(-4, 1, 5);
    }

    public static BlockPos archive(BlockPos floor) {
        return floor.offset(4, 1, 5);
    }

    public static void build(ServerLevel level, BlockPos floor) {
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                // Only the disk x² + z² ≤ 144 is touched; the corners of the square are skipped.
                if (x * x + z * z > RADIUS * RADIUS) {
                    continue;
                }
                for (int y = HEIGHT; y > 0; y--) {
                    put(level, floor, x, y, z, Blocks.AIR);
                }
                // Deepslate bricks fill y -3..-1. At y 0 the floor is quartz inside radius 10 and
                // polished deepslate on the outer ring, e.g. (8, 7) gives 113 > 100, so it is on
                // the outer ring.
                for (int y = -3; y <= 0; y++) {
                    put(level, floor, x, y,
                            z,
                            y != 0
                                    ? Blocks.DEEPSLATE_BRICKS
                                    : x * x + z * z > 100 ? Blocks.POLISHED_DEEPSLATE : Blocks.SMOOTH_QUARTZ);
                }
                if (x * x + z * z <= 100) {
                    // The roof falls from 12 at the centre (5 + 7) to 7 at the rim: for x² + z² =
                    // 100, 7 × sqrt(10/110) ≈ 2.11, which floors to 2, giving 5 + 2.
                    int roof = 5 + (int) Math.floor(7.0 * Math.sqrt(Math.max(0.0, 1.0 - (x * x + z * z) / 110.0)));
                    put(level, floor, x, roof,
                            z,
                            x == 0 || z == 0
                                    ? Blocks.CUT_COPPER.waxed().weathered()
                                    : Blocks.GLASS);
                    // A cell is on the rim when one more step outward along x or along z leaves
                    // the radius-10 disk, e.g. (0, 10) since 1 + 100 > 100; this keeps the wall
                    // closed where the circle steps.
                    boolean boundary = (Math.abs(x) + 1) * (Math.abs(x) + 1) + z * z > 100
                            || x * x + (Math.abs(z) + 1) * (Math.abs(z) + 1) > 100;
                    if (boundary) {
                        for (int y = 1; y < roof; y++) {
                            // Leaves a doorway 5 wide and 3 high on the south (positive z) side of
                            // the wall.
                            if (z > 0 && Math.abs(x) <= 2 && y <= 3) {
                                continue;
                            }
                            put(level, floor, x, y, z, y < 2 || y == 4 ? Blocks.CALCITE : Blocks.GLASS);
                        }
                    }
                }
            }
        }
        // Four copper pillars with sea lanterns on top stand at (±8, -5) and (±8, 4), inside the
        // rim wall; the roof there is at y 8.
        for (int x : new int[]{-8, 8}) {
            for (int z : new int[]{-5, 4}) {
                for (int y = 1; y <= 5; y++) {
                    put(level, floor, x, y, z, Blocks.CUT_COPPER.waxed().weathered());
                }
                put(level, floor, x, 6, z, Blocks.SEA_LANTERN);
            }
        }
        Block[] plinths = {Blocks.AMETHYST_BLOCK, Blocks.COPPER_BLOCK.waxed().unaffected(), Blocks.PRISMARINE};
        BlockPos[] lenses = lenses(floor);
        // Each plinth is the 3×3 under its lens at y 0 and replaces the floor laid earlier;
        // plinths[i] pairs with lenses[i].
        for (int niche = 0; niche < lenses.length; niche++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    level.setBlock(lenses[niche].below().offset(x, 0, z),
                            plinths[niche].defaultBlockState(), FLAGS);
                }
            }
            level.setBlock(lenses[niche], ExpeditionBlocks.OBSERVATORY_LENS.defaultBlockState(), FLAGS);
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                put(level, floor, x, 1, z, Blocks.DEEPSLATE_TILES);
            }
        }
        for (int x = -1; x <= 1; x++) {
            level.setBlock(floor.offset(x, 1, 2),
                    Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH),
                    FLAGS);
        }
        put(level, floor, 0, 2, 0, Blocks.COPPER_BLOCK.waxed().unaffected());
        put(level, floor, 0, 3, 0, Blocks.LIGHTNING_ROD.waxed().unaffected());
        for (int x : new int[]{-5, -4, -3}) {
            put(level, floor, x, 1, 7, Blocks.BOOKSHELF);
        }
        level.setBlock(notes(floor), ExpeditionBlocks.OBSERVATORY_NOTES.defaultBlockState(), FLAGS);
        level.setBlock(archive(floor), ExpeditionBlocks.OBSERVATORY_ARCHIVE.defaultBlockState(), FLAGS);
        for (int x : new int[]{-3, 3}) {
            for (int z = 8; z <= 12; z += 4) {
                put(level, floor, x, 1, z, Blocks.LANTERN);
            }
        }
        // Andesite path at y 0 from z 9 outward, south of the doorway, laid over the floor.
        for (int x = -2; x <= 2; x++) {
            for (int z = 9; z <= 12; z++) {
                put(level, floor, x, 0, z, Blocks.POLISHED_ANDESITE);
            }
        }
    }

    private static void put(ServerLevel level, BlockPos floor, int x, int y, int z, Block block) {
        level.setBlock(floor.offset(x, y, z), block.defaultBlockState(), FLAGS);
    }
}
