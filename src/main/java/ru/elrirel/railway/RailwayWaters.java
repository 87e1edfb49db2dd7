/*
 * Works out ocean and height facts for a station from the world generator rather than from loaded
 * chunks, and lays out the blocks of a station's glass hall with a shaft up to a landing above sea
 * level. ocean samples the generator's biome, height uses it to pick the ocean-floor or surface
 * heightmap, and submerged tests a station against sea level. station collects placements in a
 * LinkedHashMap, where a later put overwrites an earlier one at the same position, so the order of
 * the passes decides which block wins. surfacePassage picks out the walkway that the shaft's top
 * opens onto.
 */
package ru.elrirel.railway;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class RailwayWaters {
    private RailwayWaters() {
    }

    /**
     * Noise biomes are sampled on a grid of 4 blocks, so coordinates are divided with floorDiv.
     * For example, x = -5 gives -2, where plain division would give -1. Quarter height 16 is block
     * height 64.
     */
    public static boolean ocean(ServerLevel level, int x, int z) {
        ServerChunkCache source = level.getChunkSource();
        return source.getGenerator().getBiomeSource().getNoiseBiome(Math.floorDiv(x, 4), 16,
                Math.floorDiv(z, 4), source.randomState().sampler()).is(BiomeTags.IS_OCEAN);
    }

    /**
     * Gives the generated terrain height, which ignores any blocks that have since been placed or
     * removed. In oceans it uses the sea floor instead of the water surface.
     */
    public static int height(ServerLevel level, int x, int z) {
        ServerChunkCache source = level.getChunkSource();
        return source.getGenerator().getBaseHeight(x, z, ocean(level, x, z)
                ? Heightmap.Types.OCEAN_FLOOR_WG : Heightmap.Types.WORLD_SURFACE_WG, level,
                source.randomState());
    }

    /**
     * Example: with sea level 63, a station at y 61 is submerged (62 < 63), but one at y 62 is
     * not.
     */
    public static boolean submerged(ServerLevel level, RailwayState.Station station, int spacing) {
        int x = station.cell().x(spacing);
        int z = station.cell().z(spacing);
        return ocean(level, x, z) && station.y() + 1 < level.getSeaLevel();
    }

    /**
     * The absolute landing here equals the station's y plus the relative landing that station()
     * computes. The passage is the two-high, three-wide air corridor that station() clears from
     * z+42 to z+47. Example: sea 63 and y 40 give landing 65, so the passage covers y 66 and 67.
     */
    static boolean surfacePassage(int seaLevel, RailwayState.Station station, int spacing,
            BlockPos pos) {
        int landing = Math.max(station.y() + 5, seaLevel + 2);
        return Math.abs(pos.getX() - station.cell().x(spacing)) <= 1
                && pos.getZ() >= station.cell().z(spacing) + 42
                && pos.getZ() <= station.cell().z(spacing) + 47
                && pos.getY() >= landing + 1 && pos.getY() <= landing + 2;
    }

    public static List<StationStructure.Placement> station(int seaLevel, RailwayState.Station station, int spacing,
            List<StationStructure.Placement> building) {
        BlockPos origin = new BlockPos(station.cell().x(spacing), station.y(),
                station.cell().z(spacing));
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // Glass dome with an elliptical roof over the station
        for (int x = -34; x <= 34; ++x) {
            for (int z = -24; z <= 46; ++z) {
                double shape = Math.max(0,
                        (1 - x * x / 1225.0) * (1 - (z - 11) * (z - 11) / 1296.0));
                int roof = 14 + (int) Math.round(13 * Math.sqrt(shape));
                blocks.put(origin.offset(x, -2, z), Blocks.DEEPSLATE_BRICKS.defaultBlockState());
                blocks.put(origin.offset(x, -1, z), Blocks.POLISHED_ANDESITE.defaultBlockState());
                boolean edge = Math.abs(x) == 34 || z == -24 || z == 46;
                for (int y = 0; y <= roof + 2; ++y) {
                    boolean shell = edge || y >= roof;
                    // Walls carry copper ribs every 14 blocks along z and every 17 along x. The
                    // roof carries a grid with the same spacing.
                    boolean rib = shell && (edge
                            ? Math.abs(x) == 34 && Math.floorMod(z + 24, 14) == 0
                                    || (z == -24 || z == 46) && Math.floorMod(x, 17) == 0
                            : Math.floorMod(x, 17) == 0 || Math.floorMod(z + 24, 14) == 0);
                    // Shell cells at floor level become deepslate bricks, ribs become weathered
                    // waxed cut copper, and the rest of the shell is glass. Everything inside is
                    // set to air, which clears the hall.
                    blocks.put(origin.offset(x, y, z), (shell ? y == 0 ? Blocks.DEEPSLATE_BRICKS
                            : rib ? Blocks.CUT_COPPER.waxed().weathered() : Blocks.GLASS
                            : Blocks.AIR).defaultBlockState());
                }
            }
        }
        // The building's placements overwrite the dome where they overlap. Re-putting a key keeps
        // its first insertion position.
        for (StationStructure.Placement p : building) {
            blocks.put(p.position(), p.state());
        }
        // Grass and gravel become polished andesite everywhere, including in the building's
        // placements.
        blocks.replaceAll((pos, state) -> state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.GRAVEL)
                ? Blocks.POLISHED_ANDESITE.defaultBlockState() : state);
        // Eight lanterns per side wall (z -20, -12 and so on up to 36) are set into the floor,
        // replacing interior air.
        for (int x : new int[] { -31, 31 }) {
            for (int z = -20; z <= 42; z += 8) {
                blocks.put(origin.offset(x, 0, z), Blocks.SEA_LANTERN.defaultBlockState());
            }
        }
        // Shaft with ladders up to a landing above sea level
        int landing = Math.max(5, seaLevel + 2 - station.y());
        // The shaft is 5×5 around z+40 with glass walls. Its south side (z+42) has 3-wide openings
        // at y 1 to 3 and at the two levels above the landing.
        for (int y = 1; y <= landing + 4; ++y) {
            for (int x = -2; x <= 2; ++x) {
                for (int dz = -2; dz <= 2; ++dz) {
                    boolean edge = Math.abs(x) == 2 || Math.abs(dz) == 2;
                    boolean door = (y <= 3 || y == landing + 1 || y == landing + 2)
                            && dz == 2 && Math.abs(x) <= 1;
                    blocks.put(origin.offset(x, y, 40 + dz),
                            (edge && !door ? Blocks.GLASS : Blocks.AIR).defaultBlockState());
                }
            }
        }
        for (int y = 1; y <= landing + 1; ++y) {
            for (int dz = -1; dz <= 1; ++dz) {
                blocks.put(origin.offset(-1, y, 40 + dz), Blocks.LADDER.defaultBlockState()
                        .setValue(LadderBlock.FACING, Direction.EAST));
            }
        }
        // The landing floor rings the open 3×3 shaft. Walls stand on its outer rim.
        for (int x = -4; x <= 4; ++x) {
            for (int z = 38; z <= 47; ++z) {
                if (x < -1 || x > 1 || z < 39 || z > 41) {
                    blocks.put(origin.offset(x, landing, z), Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                    if (Math.abs(x) == 4 || z == 38 || z == 47) {
                        blocks.put(origin.offset(x, landing + 1, z), Blocks.STONE_BRICK_WALL.defaultBlockState());
                    }
                }
            }
        }
        for (int x = -2; x <= 2; ++x) {
            for (int z = 38; z <= 42; ++z) {
                blocks.put(origin.offset(x, landing + 4, z), Blocks.GLASS.defaultBlockState());
            }
        }
        // The south rim wall at z+47 is opened. A deepslate backing and south-facing ladders run
        // down from the landing to 2 below sea level, never below the floor. Example: sea 63 and y
        // 40 give relative rows 21 to 25, and the ladders at absolute y 61 and 62 are waterlogged.
        for (int x = -1; x <= 1; ++x) {
            blocks.put(origin.offset(x, landing + 1, 47), Blocks.AIR.defaultBlockState());
            for (int y = Math.max(1, seaLevel - 2 - station.y()); y <= landing; ++y) {
                blocks.put(origin.offset(x, y, 47), Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                blocks.put(origin.offset(x, y, 48), Blocks.LADDER.defaultBlockState()
                        .setValue(LadderBlock.FACING, Direction.SOUTH)
                        .setValue(LadderBlock.WATERLOGGED, station.y() + y < seaLevel));
            }
        }
        // This pass runs last among the overlapping ones, so the corridor stays air over the shaft
        // glass and rim walls placed earlier. It is the same space that surfacePassage describes.
        for (int x = -1; x <= 1; ++x) {
            for (int z = 42; z <= 47; ++z) {
                for (int dy = 1; dy <= 2; ++dy) {
                    blocks.put(origin.offset(x, landing + dy, z), Blocks.AIR.defaultBlockState());
                }
            }
        }
        // The lantern sits just above the glass cap at landing + 4.
        blocks.put(origin.offset(0, landing + 5, 40), Blocks.SEA_LANTERN.defaultBlockState());
        return blocks.entrySet().stream()
                .map(e -> new StationStructure.Placement(e.getKey(), e.getValue())).toList();
    }
}
