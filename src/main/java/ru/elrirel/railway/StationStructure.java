/*
 * Builds the block layout of a railway station and writes the text shown on its boards. plan fills
 * a private Blueprint. Each of its builder methods writes block states, at offsets from the
 * station's origin, into one insertion-ordered map, so a later step replaces an earlier entry at
 * the same position. The station's stage selects the finished, repairing or ruined variant, and a
 * fixed coordinate hash decides which ruined pieces survive. groundedPlan adds stone piers under
 * the plan and, on land, a path that follows the terrain. signs and refreshBoards fill the board
 * block entities at the positions where the blueprint places boards, and skip any chunk that is
 * not loaded.
 */
package ru.elrirel.railway;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Deterministic blueprint for a station's visible structure. Only touched blocks are placed. */
public final class StationStructure {
    /**
     * One absolute world position paired with the block state to set there; plan and groundedPlan
     * return these in map insertion order.
     */
    public record Placement(BlockPos position, BlockState state) {}

    /**
     * Board text colour for an active station; signs uses FADED for the name, platform and founder
     * boards in every other stage.
     */
    private static final int CREAM = 0xFFF2DFB1;
    private static final int FADED = 0xFFC3B692;

    private StationStructure() {}

    /** Alternating neighbour indices put routes on the two track lanes (offset 0 or -8). */
    public static int lane(HexCell station, HexCell neighbour) {
        // indexOf gives the neighbour's position in the station's list, so even positions go to
        // lane 0 and odd ones to -8. A neighbour absent from the list yields -1, whose remainder
        // -1 is not 0, so it also gets -8. The offsets equal the z of the two track centres laid
        // in ground().
        int index = station.neighbours().indexOf(neighbour);
        return index % 2 == 0 ? 0 : -8;
    }

    /** Whether the column lies on one of the two station platforms. */
    public static boolean platform(RailwayState.Station station, int spacing, int x, int z) {
        // The z bands 2..5 and -13..-10 and the limit |dx| <= 20 are the same rows and x range
        // that platforms() paves; for example dx 20, dz -10 is on the second platform, while dz 6
        // is on neither.
        int dx = x - station.cell().x(spacing);
        int dz = z - station.cell().z(spacing);
        return Math.abs(dx) <= 20
                && ((dz >= 2 && dz <= 5) || (dz >= -13 && dz <= -10));
    }

    /**
     * The terminal block that reception() places at this offset, in the gap of the counter, one
     * block above the floor.
     */
    public static BlockPos terminal(RailwayState.Station station, int spacing) {
        return origin(station, spacing).offset(-11, 1, 30);
    }

    /**
     * The board that wayfinding() hangs on its frame at z 16; refreshBoards writes the next
     * departure here.
     */
    public static BlockPos departureBoard(RailwayState.Station station, int spacing) {
        return origin(station, spacing).offset(10, 3, 16);
    }

    public static BlockPos founderBoard(RailwayState.Station station, int spacing, int index) {
        // Maps index to the four boards on the founders' wall: even indices at x 11, odd at x 13,
        // indices 0 and 1 on the upper row y 5, and 2 and 3 on y 2. For example, index 3 gives
        // offset (13, 2, 34).
        return origin(station, spacing).offset(index % 2 == 0 ? 11 : 13, index < 2 ? 5 : 2, 34);
    }

    /**
     * The cell's coordinates at this spacing plus the station's stored height; every blueprint
     * offset is relative to this point.
     */
    private static BlockPos origin(RailwayState.Station station, int spacing) {
        return new BlockPos(station.cell().x(spacing), station.y(), station.cell().z(spacing));
    }

    public static List<Placement> plan(RailwayState.Station station, int spacing) {
        // Order matters: every step writes into the same map, so a later put at a position
        // replaces the earlier state, while LinkedHashMap keeps that position where it was first
        // inserted. ground() runs first, so its cleared air is replaced wherever later steps
        // build.
        Blueprint blueprint = new Blueprint(station, spacing);
        blueprint.ground();
        blueprint.platforms();
        blueprint.stationHouse();
        blueprint.footbridge();
        blueprint.forecourt();
        blueprint.reception();
        blueprint.founders();
        blueprint.wayfinding();
        blueprint.details();
        // Runs after the other structure steps, so its air box and floor replace whatever earlier
        // steps put inside x 12..22, z 16..25, such as the post at x 13 on the departure-board
        // frame.
        blueprint.market();
        // Only for stages that are neither active nor building; repairs itself reads repairing to
        // choose between ruin props and restoration props.
        if (!blueprint.complete) blueprint.repairs();
        // Emits the entries in first-insertion order.
        return blueprint.blocks.entrySet().stream()
                .map(entry -> new Placement(entry.getKey(), entry.getValue()))
                .toList();
    }

    /** Station plan supported by piers down to the terrain, plus an access path to the south. */
    public static List<Placement> groundedPlan(
            net.minecraft.server.level.ServerLevel level, RailwayState.Station station, int spacing) {
        // A mutable copy of the plan, so that piers and the path can add entries or override
        // planned ones.
        java.util.LinkedHashMap<BlockPos, BlockState> blocks = new java.util.LinkedHashMap<>();
        plan(station, spacing).forEach(placement -> blocks.put(placement.position(), placement.state()));
        // For a submerged station, the placements returned by RailwayWaters.station replace the
        // plan. This branch uses a wider pier grid (x -32..32, z -24..40, step 8, giving 81 piers)
        // and returns without the access path or the orphan-leaf pass.
        if (RailwayWaters.submerged(level, station, spacing)) {
            java.util.LinkedHashMap<BlockPos, BlockState> afloat = new java.util.LinkedHashMap<>();
            RailwayWaters.station(level.getSeaLevel(), station, spacing,
                    blocks.entrySet().stream().map(entry ->
                            new Placement(entry.getKey(), entry.getValue())).toList())
                    .forEach(placement -> afloat.put(placement.position(), placement.state()));
            // Piers start three blocks below the origin, one below the stone-brick layer that
            // ground() sets at -2.
            BlockPos base = origin(station, spacing);
            for (int x = -32; x <= 32; x += 8) {
                for (int z = -24; z <= 40; z += 8) pier(level, afloat, base.offset(x, -3, z));
            }
            return afloat.entrySet().stream().map(entry ->
                    new Placement(entry.getKey(), entry.getValue())).toList();
        }
        BlockPos origin = origin(station, spacing);
        // Land piers: 7 columns by 8 rows, 56 in all.
        for (int x = -24; x <= 24; x += 8) {
            for (int z = -16; z <= 40; z += 8) pier(level, blocks, origin.offset(x, -3, z));
        }
        // The height of the last path row; each new row may differ from it by at most one block.
        int previous = station.y();
        // A path 5 blocks wide from z +40 to +60 relative to the origin, starting where ground()
        // and the central walkway end at z 40.
        for (int north = 40; north <= 60; north++) {
            int x = origin.getX();
            int z = origin.getZ() + north;
            // The heightmap gives the first free y above the surface, so subtracting 1 gives the
            // top block. The loop then walks down through logs and leaves, so trees do not lift
            // the path.
            int ground = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            while (ground > level.getMinY()
                    && (level.getBlockState(new BlockPos(x, ground, z)).is(net.minecraft.tags.BlockTags.LOGS)
                    || level.getBlockState(new BlockPos(x, ground, z)).is(net.minecraft.tags.BlockTags.LEAVES))) ground--;
            // The first row is pinned to the station height. Later rows follow the ground but move
            // at most one block per row; for example, previous 64 with ground 70 gives 65, and
            // with ground 60 gives 63.
            int y = north == 40 ? station.y() : Math.clamp(ground, previous - 1, previous + 1);
            // Then kept between one above the world's minimum y and 304.
            y = Math.clamp(y, level.getMinY() + 1, 304);
            // Level rows get full stone bricks. A height change gets a stair facing north when the
            // path drops and south when it rises; for example, 64 to 65 gives a south-facing
            // stair.
            BlockState path = y == previous
                    ? Blocks.STONE_BRICKS.defaultBlockState()
                    : Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.StairBlock.FACING,
                            y < previous ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH);
            // Each row spans dx -2..2, clears three blocks of headroom and hangs a pier from just
            // below the path block down to solid ground.
            for (int dx = -2; dx <= 2; dx++) {
                blocks.put(new BlockPos(x + dx, y, z), path);
                for (int dy = 1; dy <= 3; dy++) blocks.put(new BlockPos(x + dx, y + dy, z), Blocks.AIR.defaultBlockState());
                pier(level, blocks, new BlockPos(x + dx, y - 1, z));
            }
            previous = y;
        }
        // Only the land result is passed through RailwayConstruction.withoutOrphanLeaves.
        return RailwayConstruction.withoutOrphanLeaves(level, blocks.entrySet().stream()
                .map(entry -> new Placement(entry.getKey(), entry.getValue())).toList());
    }

    private static void pier(net.minecraft.server.level.ServerLevel level,
                             java.util.Map<BlockPos, BlockState> blocks, BlockPos start) {
        // Walks down from start to the world's minimum y inclusive, placing stone bricks until the
        // first block the level reports as solid-render. It reads the live level, not the planned
        // map, so planned blocks do not stop it. If start is already solid, nothing is added.
        for (int y = start.getY(); y >= level.getMinY(); y--) {
            BlockPos position = new BlockPos(start.getX(), y, start.getZ());
            if (level.getBlockState(position).isSolidRender()) break;
            blocks.put(position, Blocks.STONE_BRICKS.defaultBlockState());
        }
    }

    public static void signs(net.minecraft.server.level.ServerLevel level,
                             RailwayState.Station station, int spacing) {
        // Here only ACTIVE counts as complete, whereas Blueprint also treats BUILDING as complete,
        // so a building station shows the finished structure with faded text.
        boolean complete = station.stage() == RailwayState.Stage.ACTIVE;
        int color = complete ? CREAM : FADED;
        BlockPos origin = origin(station, spacing);
        // The name board over the porch, at the position where stationHouse places its
        // south-facing board.
        write(level, origin.offset(0, 5, 27), List.of(station.name()), 4.7f, .75f, color);
        // Four platform signs at x -17 and 17 on rows 6 and -14, matching the boards from
        // wayfinding(); row 6 is labelled track 1 and row -14 track 2.
        for (int major : new int[]{-17, 17}) for (int line : new int[]{6, -14}) {
            write(level, origin.offset(major, 3, line),
                    List.of(station.name(), "ПУТЬ " + (line == 6 ? 1 : 2)), 4.5f, .8f, color);
        }
        // The map board inside the house exists only in the complete blueprint.
        if (complete) {
            write(level, origin.offset(0, 3, 23),
                    List.of("КАРТА И ПЕРЕСАДКИ", "В терминале на площади", "Сота " + station.cell().id()),
                    3.5f, 1.6f, CREAM);
        }
        // Founders are listed only for active stations; otherwise the empty list leaves all four
        // boards on placeholders.
        var founders = complete
                ? java.util.List.copyOf(station.restoration().founders().values())
                : java.util.List.<Restoration.Contribution>of();
        // Four fixed boards, so founders past the fourth are not shown. The share is value over
        // total: 250 of 1000 gives "25.0%", and Locale.ROOT keeps a dot as the separator.
        for (int index = 0; index < 4; index++) {
            List<String> lines;
            if (index < founders.size()) {
                Restoration.Contribution founder = founders.get(index);
                lines = List.of(
                        "ОСНОВАТЕЛЬ",
                        founder.name(),
                        String.format(Locale.ROOT, "%.1f%%", founder.value() * 100.0
                                / station.restoration().totalValue()));
            } else {
                // Board 0 gets a header when there are no founders at all, with the station name
                // once active or a waiting line otherwise; every other unfilled board gets a
                // single diamond.
                lines = index == 0 && founders.isEmpty()
                        ? List.of("ОСНОВАТЕЛИ", complete ? station.name() : "Станция ждёт вас")
                        : List.of("◇");
            }
            BlockPos board = founderBoard(station, spacing, index);
            // Text lands only if the chunk is loaded and the block entity there is a station
            // board; otherwise this board is skipped.
            if (level.hasChunkAt(board)
                    && level.getBlockEntity(board) instanceof StationBoardBlockEntity signboard) {
                signboard.setText(new StationBoardBlockEntity.Text(
                        lines, 1.7f, 1.7f, color, index % 2 == 0 ? -.5f : .5f, -.5f));
            }
        }
        // Finishes with no departure, so an active station shows the "trains preparing" lines
        // until a caller passes a departure.
        refreshBoards(level, station, spacing, null);
    }

    public static void refreshBoards(net.minecraft.server.level.ServerLevel level,
                                     RailwayState.Station station, int spacing,
                                     NetworkTrains.Departure departure) {
        BlockPos origin = origin(station, spacing);
        // Returns early when the origin's chunk is unloaded; write() also checks each board's own
        // chunk.
        if (!level.hasChunkAt(origin)) return;
        RailwayState.Stage stage = station.stage();
        // The restoration percentage uses integer division with the total floored at 1; for
        // example, 375 received of 1000 gives 37, and a zero total does not divide by zero.
        String stageText = stage == RailwayState.Stage.RUINS ? "Руины старой станции"
                : stage == RailwayState.Stage.RESTORING
                ? "Восстановление: " + (int) (station.restoration().receivedValue() * 100L
                / Math.max(1L, station.restoration().totalValue())) + "%"
                : stage == RailwayState.Stage.BUILDING ? "Строится первый перегон"
                : "Карта сети и пересадки";
        // The board above the reception counter, at the spot where reception() places it.
        write(level, origin.offset(-11, 3, 28),
                List.of(stage == RailwayState.Stage.ACTIVE ? "СТАНЦИОННОЕ БЮРО" : "ПРИЁМ МАТЕРИАЛОВ",
                        stageText),
                4.6f, 1.2f, CREAM);
        List<String> lines;
        // Non-active stages show the name and stage text; an active station with no departure
        // shows placeholder lines; otherwise the departure details are shown.
        if (stage != RailwayState.Stage.ACTIVE) {
            lines = List.of(station.name(), "Движение ещё не открыто", stageText);
        } else if (departure == null) {
            lines = List.of("БЛИЖАЙШИЙ РЕЙС", "Поезда готовятся", "Маршруты — в терминале");
        } else {
            // A delay takes precedence over boarding, and a delay with an empty reason gets a
            // default line. Arrivals under 60 s show seconds; longer ones round up to minutes, so
            // 61 s and 120 s both show 2 min.
            String timing = departure.delayed()
                    ? departure.reason().isEmpty() ? "Задерживается" : departure.reason()
                    : departure.boarding() ? "Посадка · " + departure.seconds() + " с"
                    : "Прибытие ~ " + (departure.seconds() < 60
                    ? departure.seconds() + " с" : (int) Math.ceil(departure.seconds() / 60.0) + " мин");
            lines = List.of("БЛИЖАЙШИЙ РЕЙС", departure.destination(),
                    "Путь " + departure.platform() + " · " + timing,
                    "Маршруты — в терминале");
        }
        write(level, departureBoard(station, spacing), lines, 4.5f, 2.1f, CREAM);
    }

    private static void write(net.minecraft.server.level.ServerLevel level, BlockPos position,
                              List<String> lines, float width, float height, int color) {
        // Same guard as for the founder boards: unloaded chunks or a different block entity leave
        // the text unchanged.
        if (level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof StationBoardBlockEntity board) {
            board.setText(new StationBoardBlockEntity.Text(lines, width, height, color));
        }
    }

    /**
     * Builder used for a single plan call; it holds the origin and the stage flags that every
     * builder method reads.
     */
    private static final class Blueprint {
        final BlockPos origin;
        final boolean complete;
        final boolean repairing;
        /**
         * Keyed by absolute position; putting the same position again replaces its state but not
         * its place in the iteration order.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

        Blueprint(RailwayState.Station station, int spacing) {
            origin = StationStructure.origin(station, spacing);
            // complete covers ACTIVE and BUILDING, repairing covers only RESTORING; any other
            // stage leaves both false and produces the ruined variant.
            complete = station.stage() == RailwayState.Stage.ACTIVE
                    || station.stage() == RailwayState.Stage.BUILDING;
            repairing = station.stage() == RailwayState.Stage.RESTORING;
        }

        void put(int x, int y, int z, Block block) { put(x, y, z, block.defaultBlockState()); }

        void put(int x, int y, int z, BlockState state) {
            blocks.put(origin.offset(x, y, z), state);
        }

        /**
         * Inclusive on all six bounds.
         */
        void box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Block block) {
            for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) put(x, y, z, block);
            }
        }

        /**
         * A stone-brick foot at y 0, a chiseled or mossy block at y 1, then stripped spruce logs
         * from y 2 up to top inclusive; a top below 2 places only the two base blocks.
         */
        void post(int x, int z, int top) {
            put(x, 0, z, Blocks.STONE_BRICKS);
            put(x, 1, z, complete ? Blocks.CHISELED_STONE_BRICKS : Blocks.MOSSY_STONE_BRICKS);
            for (int y = 2; y <= top; y++) put(x, y, z, Blocks.STRIPPED_SPRUCE_LOG);
        }

        void lantern(int x, int y, int z) {
            // Hanging lanterns for finished or repairing stations; ruins get iron bars in the same
            // spot.
            if (complete || repairing) {
                put(x, y, z, Blocks.LANTERN.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.LanternBlock.HANGING, true));
            } else {
                put(x, y, z, Blocks.IRON_BARS);
            }
        }

        void board(int x, int y, int z, net.minecraft.core.Direction facing) {
            put(x, y, z, Railway.STATION_BOARD.defaultBlockState()
                    .setValue(StationBoardBlock.FACING, facing));
        }

        BlockState stair(Block block, net.minecraft.core.Direction facing) {
            return block.defaultBlockState().setValue(
                    net.minecraft.world.level.block.StairBlock.FACING, facing);
        }

        BlockState slab(Block block) {
            return block.defaultBlockState().setValue(
                    net.minecraft.world.level.block.SlabBlock.TYPE,
                    net.minecraft.world.level.block.state.properties.SlabType.BOTTOM);
        }

        BlockState log(net.minecraft.core.Direction.Axis axis) {
            return Blocks.SPRUCE_LOG.defaultBlockState().setValue(
                    net.minecraft.world.level.block.RotatedPillarBlock.AXIS, axis);
        }

        /**
         * Deterministic coordinate hash in 0..12, so the same station always yields the same ruin
         * pattern; floorMod keeps negative coordinates in range. For example, (2, 3) gives 34 + 93
         * = 127, and 127 mod 13 = 10.
         */
        int variation(int x, int z) {
            return Math.floorMod(x * 17 + z * 31, 13);
        }

        /**
         * The two three-wide strips centred on the tracks at z 0 and -8.
         */
        boolean trackStrip(int z) {
            return (z >= -1 && z <= 1) || (z >= -9 && z <= -7);
        }

        void ground() {
            // Clears x -28..28, z -18..40 from y 0 to 13 and lays a surface over stone bricks,
            // skipping the track strips, which the next loop rebuilds.
            for (int x = -28; x <= 28; x++) for (int z = -18; z <= 40; z++) {
                if (trackStrip(z)) continue;
                for (int y = 0; y <= 13; y++) put(x, y, z, Blocks.AIR);
                // Grass only on the outer border: |x| 25..28, rows -18..-16 and rows 38..40.
                boolean grass = Math.abs(x) >= 25 || z <= -16 || z >= 38;
                put(x, -1, z, grass ? Blocks.GRASS_BLOCK : Blocks.GRAVEL);
                put(x, -2, z, Blocks.STONE_BRICKS);
            }

            for (int track : new int[]{0, -8}) {
                for (int x = -26; x <= 26; x++) {
                    for (int side = -1; side <= 1; side++) {
                        put(x, -1, track + side, Blocks.GRAVEL);
                        put(x, -2, track + side, Blocks.STONE_BRICKS);
                    }
                    // Unfinished stations keep track only where floorMod(x, 7) is 0..2, which is 3
                    // of every 7 columns; floorMod keeps the pattern regular across negative x.
                    if (complete || Math.floorMod(x, 7) < 3) put(x, 0, track, Railway.TRACK);
                }
            }

            for (int x = -23; x <= 23; x++) for (int z = 8; z <= 37; z++) {
                // Trims the forecourt's corners: beyond |x| 20, only rows 12..34 are paved.
                if (Math.abs(x) > 20 && (z < 12 || z > 34)) continue;
                int v = variation(x, z);
                boolean road = Math.abs(x) <= 2 || z == 28 || z == 29 || z == 10;
                // Finished floor: smooth stone on the walkways (x -2..2 and rows 10, 28, 29),
                // polished andesite on grid lines at x -16, -8, 8, 16 and z 8, 16, 24, 32, and
                // stone bricks elsewhere. Unfinished floor maps variation 0..3 to mossy
                // cobblestone, 4..6 to cracked bricks and 7..12 to plain bricks.
                Block floor = complete
                        ? road ? Blocks.SMOOTH_STONE
                        : Math.floorMod(x + 24, 8) == 0 || Math.floorMod(z - 8, 8) == 0
                        ? Blocks.POLISHED_ANDESITE : Blocks.STONE_BRICKS
                        : v < 4 ? Blocks.MOSSY_COBBLESTONE
                        : v < 7 ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS;
                put(x, 0, z, floor);
            }

            // The central walkway from z 26 to 40 overrides the floor pattern and meets the access
            // path that groundedPlan starts at 40.
            for (int x = -2; x <= 2; x++) for (int z = 26; z <= 40; z++) {
                put(x, 0, z, Blocks.STONE_BRICKS);
            }
        }

        void platforms() {
            // Paves the same rows platform() reports. Ruins lose the top slab where floorMod(7x +
            // z, 5) is 0. Copper marks rows 2 and -10, the rows next to the track strips.
            for (int x = -20; x <= 20; x++) for (int z : new int[]{2, 3, 4, 5, -13, -12, -11, -10}) {
                put(x, 0, z, complete ? Blocks.STONE_BRICKS : Blocks.MOSSY_STONE_BRICKS);
                if (complete || Math.floorMod(x * 7 + z, 5) != 0) {
                    put(x, 1, z, slab(z == 2 || z == -10
                            ? Blocks.CUT_COPPER_SLAB.waxed().unaffected() : Blocks.SMOOTH_STONE_SLAB));
                }
            }

            // Canopies stand on the outer rows 5 and -13; inward points back toward each
            // platform's track.
            for (int edge : new int[]{5, -13}) {
                int inward = edge == 5 ? -1 : 1;
                for (int x : new int[]{-16, -8, 12, 16}) {
                    // Posts at x -16, -8, 12 and 16; in ruins the two eastern posts stop at height
                    // 3.
                    post(x, edge, complete || repairing || x < 0 ? 5 : 3);
                    if (complete || x < 0) {
                        put(x, 5, edge + inward, stair(
                                Blocks.SPRUCE_STAIRS, inward < 0 ? net.minecraft.core.Direction.SOUTH
                                        : net.minecraft.core.Direction.NORTH));
                        lantern(x, 4, edge + inward);
                    }
                }

                // Roof slabs at y 6 run from depth -1 (copper, one row outside the edge) to depth
                // 3 (the row beside the track). They skip |x| < 6 around the footbridge and the
                // stair openings up to x 10. Ruins keep only x <= 7 with a variation of (x, depth)
                // of at least 6, or at least 2 while repairing.
                for (int x = -18; x <= 18; x++) {
                    if (Math.abs(x) < 6) continue;
                    for (int depth = -1; depth <= 3; depth++) {
                        int variant = variation(x, depth);
                        if (!complete && (x > 7 || variant < (repairing ? 2 : 6))) continue;
                        int z = edge + depth * inward;
                        boolean opening = x >= 2 && x <= 10 && (z >= 5 && z <= 7 || z >= -14 && z <= -12);
                        if (opening) continue;
                        put(x, 6, z, depth == -1
                                ? slab(Blocks.CUT_COPPER_SLAB.waxed().weathered())
                                : slab(Blocks.DEEPSLATE_TILE_SLAB));
                    }
                }
            }
        }

        void stationHouse() {
            // A stone-brick footing 13 by 9 with a plank floor inside.
            box(-6, 0, 16, 6, 0, 24, Blocks.STONE_BRICKS);
            box(-5, 0, 17, 5, 0, 23, Blocks.SPRUCE_PLANKS);

            for (int x = -6; x <= 6; x++) for (int z = 16; z <= 24; z++) {
                boolean wall = Math.abs(x) == 6 || z == 16 || z == 24;
                if (!wall) continue;
                // Doorways three wide on the north and south walls, open up to y 3.
                boolean south = Math.abs(x) <= 1 && (z == 16 || z == 24);
                // Ruined walls keep full height at x <= -2 and are 2 to 4 blocks tall elsewhere.
                int height = complete ? 5 : x <= -2 ? 5 : 2 + Math.floorMod(x + z, 3);
                for (int y = 1; y <= height; y++) {
                    if (south && y <= 3) continue;
                    boolean corner = Math.abs(x) == 6 && (z == 16 || z == 24);
                    // Frame members: the corners, x ±2 on the long walls and the side-wall centres
                    // at z 20.
                    boolean frame = corner || ((z == 16 || z == 24) && Math.abs(x) == 2)
                            || (Math.abs(x) == 6 && z == 20);
                    BlockState state;
                    if (y == 1) state = (complete ? Blocks.STONE_BRICKS : Blocks.MOSSY_STONE_BRICKS)
                            .defaultBlockState();
                    else if (corner) state = Blocks.STONE_BRICKS.defaultBlockState();
                    else if (frame) state = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
                    else if (y == 5) state = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                            .setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS,
                                    z == 16 || z == 24 ? net.minecraft.core.Direction.Axis.X
                                            : net.minecraft.core.Direction.Axis.Z);
                    else if (y == 2 || y == 3) {
                        // && binds before ||, so glass goes in every window when complete and only
                        // west of x -2 when repairing; ruins get planks.
                        if (complete || repairing && x < -2) {
                            state = Blocks.GLASS.defaultBlockState();
                        } else {
                            state = Blocks.SPRUCE_PLANKS.defaultBlockState();
                        }
                    }
                    else state = Blocks.SPRUCE_PLANKS.defaultBlockState();
                    // In ruins, non-frame blocks from y 3 up are dropped where variation is below
                    // 3.
                    if (complete || frame || y < 3 || variation(x, z) >= 3) put(x, y, z, state);
                }
            }

            for (int x : new int[]{-6, 6}) for (int z = 17; z <= 23; z++) {
                // Gable triangles at x ±6 use y from 6 up to, but not including, 10 - |z - 20|, so
                // z 20 gets 6..9 and z 17 or 23 gets only y 6; ruins lose the east gable.
                for (int y = 6; y < 10 - Math.abs(z - 20); y++) {
                    if (!complete && x > 0) continue;
                    put(x, y, z, z == 20 ? Blocks.STRIPPED_SPRUCE_LOG : Blocks.SPRUCE_PLANKS);
                }
            }

            for (int x = -7; x <= 7; x++) for (int z = 15; z <= 25; z++) {
                // Roof coverage: all of it when complete; x < 2 or rows north of 19 when
                // repairing; only x < -2 with variation above 2 in ruins.
                boolean eave = complete || (repairing
                        ? x < 2 || z < 19 : x < -2 && variation(x, z) > 2);
                if (!eave) continue;
                // Pitch: y = 10 - |z - 20|, with the ridge slab at y 10 on row 20 falling to y 5
                // at rows 15 and 25. Stairs face south on the north slope and north on the south
                // slope, and copper trims the x ±7 ends.
                int y = 10 - Math.abs(z - 20);
                if (z == 20) put(x, y, z, slab(Math.abs(x) == 7 || complete
                        ? Blocks.CUT_COPPER_SLAB.waxed().weathered() : Blocks.DEEPSLATE_TILE_SLAB));
                else put(x, y, z, stair(Math.abs(x) == 7
                                ? Blocks.CUT_COPPER_STAIRS.waxed().weathered() : Blocks.DEEPSLATE_TILE_STAIRS,
                        z < 20 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH));
            }

            // The porch over rows 24..27 has posts at x ±3 and a roof pitched across x: y = 9 -
            // |x|, with a copper ridge slab at x 0. Ruins keep only x <= 0 and, unless repairing,
            // only where variation is at least 4.
            for (int x : new int[]{-3, 3}) post(x, 27, complete || x < 0 ? 5 : 3);
            for (int x = -3; x <= 3; x++) for (int z = 24; z <= 27; z++) {
                if (!complete && (x > 0 || !repairing && variation(x, z) < 4)) continue;
                int y = 9 - Math.abs(x);
                put(x, y, z, x == 0
                        ? slab(Blocks.CUT_COPPER_SLAB.waxed().weathered())
                        : stair(z == 27 ? Blocks.CUT_COPPER_STAIRS.waxed().weathered()
                                        : Blocks.DEEPSLATE_TILE_STAIRS,
                        x < 0 ? net.minecraft.core.Direction.EAST : net.minecraft.core.Direction.WEST));
            }

            // The dark oak backing at y 5, row 27, carries the board that signs() fills with the
            // station name.
            for (int x = -2; x <= 2; x++) put(x, 5, 27, Blocks.DARK_OAK_PLANKS);
            board(0, 5, 27, net.minecraft.core.Direction.SOUTH);
            for (int x : new int[]{-4, 4}) {
                put(x, 4, 25, Blocks.SPRUCE_FENCE);
                lantern(x, 3, 25);
            }
            // A column at (-4, 21) that rises through the roof, 12 tall when complete or repairing
            // and 10 otherwise, with every third block chiseled; only the taller version gets the
            // copper cap at 13.
            for (int y = 1; y <= (complete || repairing ? 12 : 10); y++) {
                put(-4, y, 21, y % 3 == 0 ? Blocks.CHISELED_STONE_BRICKS : Blocks.STONE_BRICKS);
            }
            if (complete || repairing) put(-4, 13, 21, slab(Blocks.CUT_COPPER_SLAB.waxed().unaffected()));
            // Finished interior: stair seats on rows 18 and 22 facing each other, lanterns on
            // chains, and the map board that signs() writes.
            if (complete) {
                for (int x : new int[]{-4, -3, 3, 4}) for (int z : new int[]{18, 22}) {
                    put(x, 1, z, stair(Blocks.SPRUCE_STAIRS,
                            z == 18 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH));
                }
                for (int x : new int[]{-3, 3}) {
                    put(x, 5, 20, Blocks.IRON_CHAIN);
                    lantern(x, 4, 20);
                }
                board(0, 3, 23, net.minecraft.core.Direction.NORTH);
            }
        }

        void footbridge() {
            // Four posts of height 8 at x ±3 beside the deck ends, on rows 4 and -11.
            for (int x : new int[]{-3, 3}) for (int z : new int[]{4, -11}) post(x, z, 8);

            // Deck at y 7 from row -14 to row 7, spanning both tracks. Unfinished stations keep
            // only the ends: rows below -5 or above 1 when repairing, and below -8 or above 3 in
            // ruins.
            for (int z = -14; z <= 7; z++) {
                boolean section = complete || (repairing ? z < -5 || z > 1 : z < -8 || z > 3);
                if (!section) continue;
                for (int x = -2; x <= 2; x++) put(x, 7, z, Blocks.SPRUCE_PLANKS);
                for (int x : new int[]{-2, 2}) {
                    // The east railing is left open where the stairs meet the deck, on rows 5..7
                    // and -14..-12.
                    boolean open = x == 2 && (z >= 5 && z <= 7 || z >= -14 && z <= -12);
                    if (open) continue;
                    put(x, 8, z, Blocks.SPRUCE_FENCE);
                    if (complete || z % 3 == 0) put(x, 9, z, slab(Blocks.SPRUCE_SLAB));
                }
            }

            // A ground-level landing at x 9..11 for each stair row.
            for (int z : new int[]{-14, -13, -12, 5, 6, 7}) for (int x = 9; x <= 11; x++) {
                put(x, 0, z, Blocks.STONE_BRICKS);
                put(x, 1, z, slab(Blocks.STONE_BRICK_SLAB));
            }

            // Stairs descend east from (3, 7) to (9, 1), one block down per step, facing west
            // toward the deck; step 6 replaces the landing slab at x 9. Ruins keep steps 0..2 and
            // repairing stations keep 0..4.
            for (int z : new int[]{-14, -13, -12, 5, 6, 7}) for (int r = 0; r < 7; r++) {
                if (!complete && r > (repairing ? 4 : 2)) continue;
                put(3 + r, 7 - r, z, stair(Blocks.SPRUCE_STAIRS, net.minecraft.core.Direction.WEST));
            }

            // Handrail fences sit one block above each step, on the rows either side of each stair
            // run.
            for (int z : new int[]{-15, -11, 4, 8}) for (int r = 0; r < 7; r++) {
                if (!complete && r > (repairing ? 4 : 2)) continue;
                put(3 + r, 8 - r, z, Blocks.SPRUCE_FENCE);
            }
            // Upside-facing stairs under the deck edge at y 6 on rows 4 and -12, facing outward.
            for (int z : new int[]{4, -12}) for (int x : new int[]{-2, 2}) {
                put(x, 6, z, stair(Blocks.SPRUCE_STAIRS,
                        x < 0 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST));
            }
            if (complete) for (int x : new int[]{-3, 3}) for (int z : new int[]{4, -11}) {
                put(x, 9, z, Blocks.SPRUCE_FENCE);
                put(x, 10, z, Blocks.LANTERN);
            }
        }

        void forecourt() {
            for (int x = -22; x <= 22; x++) {
                // The wall along row 37 leaves |x| <= 3 open for the walkway; every x divisible by
                // 5 gets a chiseled block with a wall on top.
                if (Math.abs(x) <= 3 || !complete && variation(x, 37) < 3) continue;
                put(x, 1, 37, complete ? Blocks.STONE_BRICK_WALL : Blocks.MOSSY_STONE_BRICK_WALL);
                if (x % 5 == 0) {
                    put(x, 1, 37, Blocks.CHISELED_STONE_BRICKS);
                    put(x, 2, 37, Blocks.STONE_BRICK_WALL);
                }
            }
            for (int x : new int[]{-23, 23}) for (int z = 10; z <= 36; z++) {
                if (!complete && variation(x, z) < 3) continue;
                put(x, 1, z, z % 5 == 0 ? Blocks.CHISELED_STONE_BRICKS : Blocks.SPRUCE_FENCE);
            }

            for (int x : new int[]{-5, 5}) {
                post(x, 37, 3);
                if (complete) put(x, 4, 37, Blocks.LANTERN);
            }

            // Three-block hedges of moss and persistent leaves centred at x -20 and 19; a
            // flowering top is added only when complete.
            for (int x : new int[]{-20, 19}) for (int z : new int[]{12, 20, 34}) {
                for (int dx = -1; dx <= 1; dx++) {
                    put(x + dx, 0, z, Blocks.MOSS_BLOCK);
                    put(x + dx, 1, z, Blocks.SPRUCE_LEAVES.defaultBlockState()
                            .setValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT, true));
                }
                if (complete) put(x, 2, z, Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT, true));
            }
            // Ferns near the corners, with a grass tuft one step inward and one row south for the
            // three southern rows.
            for (int x : new int[]{-26, 26}) for (int z : new int[]{-15, 9, 29, 38}) {
                put(x, 0, z, Blocks.FERN);
                if (z > 0) put(x + (x < 0 ? 1 : -1), 0, z + 1, Blocks.SHORT_GRASS);
            }

            // Benches on row 33 at x -5..-3 and 3..5: three south-facing stairs flanked by open
            // trapdoors as armrests.
            if (complete) for (int startX : new int[]{-5, 3}) {
                for (int x = startX; x < startX + 3; x++) {
                    put(x, 1, 33, stair(Blocks.SPRUCE_STAIRS,
                            net.minecraft.core.Direction.SOUTH));
                }
                for (int x : new int[]{startX - 1, startX + 3}) {
                    put(x, 1, 33, Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                            .setValue(net.minecraft.world.level.block.TrapDoorBlock.OPEN, true)
                            .setValue(net.minecraft.world.level.block.TrapDoorBlock.FACING,
                                    x < startX
                                            ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST));
                }
            }
        }

        void market() {
            // Clears the whole market volume first so nothing from earlier steps remains inside
            // it.
            box(12, 1, 16, 22, 7, 25, Blocks.AIR);
            box(12, 0, 16, 22, 0, 25, complete ? Blocks.STONE_BRICKS : Blocks.MOSSY_STONE_BRICKS);
            box(13, 0, 17, 21, 0, 24, Blocks.SPRUCE_PLANKS);
            for (int x = 12; x <= 22; x++) for (int z = 16; z <= 25; z++) {
                if (x != 12 && x != 22 && z != 16 && z != 25) continue;
                boolean entrance = z == 25 && x >= 16 && x <= 18;
                for (int y = 1; y <= 4; y++) {
                    // The entrance at x 16..18 on row 25 is open below the y 4 lintel; ruins also
                    // drop wall blocks above y 2 where variation is below 4.
                    if (entrance && y < 4 || !complete && y > 2 && variation(x, z) < 4) continue;
                    boolean corner = (x == 12 || x == 22) && (z == 16 || z == 25);
                    put(x, y, z, corner || y == 4 ? Blocks.STRIPPED_SPRUCE_LOG
                            : y == 2 || y == 3 ? Blocks.GLASS : Blocks.SPRUCE_PLANKS);
                }
            }
            // The roof slab extends one block beyond the walls on each side; ruins keep only x <=
            // 16 where variation is at least 3.
            for (int x = 11; x <= 23; x++) for (int z = 15; z <= 26; z++) {
                if (complete || x <= 16 && variation(x, z) >= 3) put(x, 5, z, slab(Blocks.DEEPSLATE_TILE_SLAB));
            }
            for (int x = 14; x <= 20; x++) {
                put(x, 1, 21, Blocks.SPRUCE_PLANKS);
                if (complete) put(x, 2, 21, slab(Blocks.SPRUCE_SLAB));
            }
            if (complete) {
                put(14, 3, 24, Blocks.LANTERN);
                put(20, 3, 24, Blocks.LANTERN);
                put(13, 1, 17, Blocks.BARREL);
                put(21, 1, 17, Blocks.BARREL);
                put(13, 2, 17, Blocks.BARREL);
                put(21, 2, 17, Blocks.BARREL);
            }
            // The path from the market entrance south to the forecourt walkway on rows 28 and 29.
            for (int x = 16; x <= 18; x++) for (int z = 26; z <= 30; z++) put(x, 0, z, Blocks.STONE_BRICKS);
        }

        void reception() {
            // Reception floor of 9 by 5.
            for (int x = -15; x <= -7; x++) for (int z = 28; z <= 32; z++) {
                put(x, 0, z, Blocks.SPRUCE_PLANKS);
            }
            for (int x : new int[]{-15, -7}) for (int z : new int[]{28, 32}) {
                post(x, z, complete ? 4 : 3);
            }
            // The counter on row 30 has a gap at x -11 for the terminal block that terminal()
            // reports.
            for (int x = -14; x <= -8; x++) {
                if (x != -11) put(x, 1, 30, Blocks.SPRUCE_PLANKS);
                if (x != -11) put(x, 2, 30, slab(Blocks.SPRUCE_SLAB));
            }
            for (int x = -15; x <= -7; x++) for (int z = 27; z <= 33; z++) {
                // Ruined stations place no roof here. Complete stations get a roof pitched about
                // row 30 at y = 7 - |z - 30|; repairing stations get a flat green wool canopy at y
                // 4 instead.
                if (!complete && !repairing && (x > -12 || variation(x, z) < 5)) continue;
                if (complete) {
                    int y = 7 - Math.abs(z - 30);
                    put(x, y, z, z == 30
                            ? slab(Blocks.CUT_COPPER_SLAB.waxed().weathered())
                            : stair(x == -15 || x == -7
                                            ? Blocks.CUT_COPPER_STAIRS.waxed().weathered()
                                            : Blocks.DEEPSLATE_TILE_STAIRS,
                            z < 30 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH));
                } else if (repairing) {
                    put(x, 4, z, Blocks.WOOL.green());
                }
            }
            // Backing for the board that refreshBoards writes the stage text to.
            for (int x = -13; x <= -9; x++) put(x, 3, 28, Blocks.DARK_OAK_PLANKS);
            board(-11, 3, 28, net.minecraft.core.Direction.SOUTH);
            put(-11, 1, 30, Railway.STATION_TERMINAL.defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, net.minecraft.core.Direction.SOUTH));
            if (complete || repairing) {
                put(-7, 4, 30, Blocks.SPRUCE_FENCE);
                lantern(-7, 3, 30);
            }
        }

        void founders() {
            // The founders' wall at row 34, x 9..15, y 1..6: a stone or mossy edge around dark
            // oak, crossed by copper along x 12 and y 3, with its boards at the positions given by
            // founderBoard.
            box(9, 0, 33, 15, 0, 35, Blocks.STONE_BRICKS);
            for (int x = 9; x <= 15; x++) for (int y = 1; y <= 6; y++) {
                boolean edge = x == 9 || x == 15 || y == 6;
                put(x, y, 34, edge ? complete ? Blocks.STONE_BRICKS : Blocks.MOSSY_STONE_BRICKS
                        : x == 12 || y == 3 ? Blocks.CUT_COPPER.waxed().weathered() : Blocks.DARK_OAK_PLANKS);
            }
            // A copper slab cap along the top; complete stations replace the end slabs with copper
            // blocks carrying lanterns.
            for (int x = 9; x <= 15; x++) put(x, 7, 34, slab(Blocks.CUT_COPPER_SLAB.waxed().weathered()));
            for (int x : new int[]{11, 13}) for (int y : new int[]{2, 5}) board(x, y, 34, net.minecraft.core.Direction.SOUTH);
            for (int x : new int[]{9, 15}) if (complete) {
                put(x, 7, 34, Blocks.CUT_COPPER.waxed().weathered());
                put(x, 8, 34, Blocks.LANTERN);
            }
        }

        void wayfinding() {
            // Each sign frame has posts two blocks either side of the sign centre, a plank band at
            // y 3 and a copper cap. Boards on row 6 face north onto platform rows 2..5; boards on
            // row -14 face south onto rows -13..-10.
            for (int x : new int[]{-17, 17}) for (int z : new int[]{6, -14}) {
                for (int dx : new int[]{-2, 2}) post(x + dx, z, 4);
                for (int dx = -2; dx <= 2; dx++) {
                    put(x + dx, 3, z, Blocks.DARK_OAK_PLANKS);
                    put(x + dx, 4, z, slab(Blocks.CUT_COPPER_SLAB.waxed().weathered()));
                }
                board(x, 3, z, z == 6 ? net.minecraft.core.Direction.NORTH
                        : net.minecraft.core.Direction.SOUTH);
            }
            // The frame at x 7..13 on row 16 that holds the departure board at (10, 3, 16).
            for (int x : new int[]{7, 13}) post(x, 16, 4);
            box(8, 2, 16, 12, 4, 16, Blocks.DARK_OAK_PLANKS);
            for (int x = 7; x <= 13; x++) put(x, 5, 16, slab(Blocks.CUT_COPPER_SLAB.waxed().weathered()));
            board(10, 3, 16, net.minecraft.core.Direction.NORTH);
        }

        void repairs() {
            // Rubble in the house's east side: a variation below 5 gives a slab, exactly 6 gives
            // mossy cobblestone, and the rest leave the block as it is.
            for (int x = 2; x <= 5; x++) for (int z = 18; z <= 23; z++) {
                if (variation(x, z) < 5) put(x, 1, z, slab(Blocks.DEEPSLATE_TILE_SLAB));
                else if (variation(x, z) == 6) put(x, 1, z, Blocks.MOSSY_COBBLESTONE);
            }
            // Fallen beams at y 5 on rows 17 and 23; the part from x 1 to 4 appears only when
            // repairing.
            for (int z : new int[]{17, 23}) for (int x = -5; x <= 4; x++) {
                if (x >= 1 && !repairing) continue;
                put(x, 5, z, log(net.minecraft.core.Direction.Axis.X));
            }
            for (int x = 5; x <= 9; x++) put(x, 1, 28, log(net.minecraft.core.Direction.Axis.X));
            // Ruins stop here with moss and ferns; restoration continues with scaffolding and
            // material piles.
            if (!repairing) {
                for (int x : new int[]{-21, -18, 18, 21}) for (int z : new int[]{13, 29, 35}) {
                    put(x, 0, z, Blocks.MOSS_BLOCK);
                    put(x, 1, z, Blocks.FERN);
                }
                return;
            }
            BlockState scaffold = Blocks.SCAFFOLDING.defaultBlockState().setValue(
                    net.minecraft.world.level.block.ScaffoldingBlock.DISTANCE, 0);
            // Scaffold towers up to y 9 at x ±8 beside the house, plus a porch frame with legs at
            // x ±4 and a beam across x -8..8 at y 6.
            for (int x : new int[]{-8, 8}) for (int z : new int[]{15, 20, 25}) {
                for (int y = 0; y <= 9; y++) put(x, y, z, scaffold);
            }
            for (int x : new int[]{-4, 4}) for (int y = 0; y <= 6; y++) put(x, y, 27, scaffold);
            for (int x = -8; x <= 8; x++) put(x, 6, 27, scaffold);
            // Material piles west of the house: a stack of logs, a stone-brick block and two
            // barrels.
            for (int x = -20; x <= -17; x++) for (int z = 25; z <= 27; z++) {
                put(x, 1, z, log(net.minecraft.core.Direction.Axis.X));
            }
            for (int x = -19; x <= -17; x++) put(x, 2, 26, log(net.minecraft.core.Direction.Axis.X));
            box(-20, 1, 30, -18, 2, 32, Blocks.STONE_BRICKS);
            for (int x : new int[]{-20, -18}) put(x, 1, 23, Blocks.BARREL);
        }

        void details() {
            // The porch gable uses y from 6 below 9 - |x|, so x 0 gets 6..8 and x ±2 only 6, with
            // logs on the centre line and the bottom row; repairing stations keep the west half.
            for (int x = -2; x <= 2; x++) for (int y = 6; y < 9 - Math.abs(x); y++) {
                if (complete || x <= 0 && repairing) put(x, y, 27,
                        x == 0 || y == 6 ? Blocks.STRIPPED_SPRUCE_LOG : Blocks.SPRUCE_PLANKS);
            }
            if (complete) put(0, 7, 28, Blocks.CUT_COPPER.waxed().weathered());
            // Buttresses at the house corners: a base stair facing the wall and an upside-down
            // spruce stair at y 5, which on the east side appears only when complete.
            for (int x : new int[]{-7, 7}) for (int z : new int[]{16, 24}) {
                put(x, 0, z, Blocks.STONE_BRICKS);
                put(x, 1, z, stair(complete ? Blocks.STONE_BRICK_STAIRS
                        : Blocks.MOSSY_STONE_BRICK_STAIRS,
                        x < 0 ? net.minecraft.core.Direction.EAST : net.minecraft.core.Direction.WEST));
                if (complete || x < 0) put(x, 5, z, stair(Blocks.SPRUCE_STAIRS,
                                x < 0 ? net.minecraft.core.Direction.EAST
                                        : net.minecraft.core.Direction.WEST)
                        .setValue(net.minecraft.world.level.block.StairBlock.HALF,
                                net.minecraft.world.level.block.state.properties.Half.TOP));
            }
            // Trapdoor planters beside the doorways on rows 15 and 25; ferns only when complete.
            for (int x : new int[]{-4, 4}) for (int z : new int[]{15, 25}) {
                put(x, 1, z, Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.TrapDoorBlock.HALF,
                                net.minecraft.world.level.block.state.properties.Half.TOP));
                if (complete) put(x, 2, z, Blocks.POTTED_FERN);
            }
            if (complete) {
                for (int x : new int[]{-3, 3}) for (int z : new int[]{17, 23}) {
                    put(x, 1, z, Blocks.WOOL.green());
                }
                for (int x : new int[]{-2, 2}) {
                    put(x, 4, 27, stair(Blocks.SPRUCE_STAIRS,
                                    x < 0 ? net.minecraft.core.Direction.WEST
                                            : net.minecraft.core.Direction.EAST)
                            .setValue(net.minecraft.world.level.block.StairBlock.HALF,
                                    net.minecraft.world.level.block.state.properties.Half.TOP));
                }
                // Lamp posts at x ±12 on row 10, with a bracket slab and a lantern on row 11, plus
                // two barrels with slab tops on row 8.
                for (int x : new int[]{-12, 12}) {
                    post(x, 10, 4);
                    put(x, 5, 10, slab(Blocks.CUT_COPPER_SLAB.waxed().weathered()));
                    put(x, 4, 11, Blocks.SPRUCE_FENCE);
                    lantern(x, 3, 11);
                }
                for (int x : new int[]{-11, -10}) {
                    put(x, 1, 8, Blocks.BARREL);
                    put(x, 2, 8, slab(Blocks.SPRUCE_SLAB));
                }
            }
            // Trees at x ±26 on podzol, with trunks of 10 on row 17 and 8 on row 35. Leaves run
            // from y 3 to height + 1: radius 1 on the top two layers and odd y, 2 on even y. The
            // rule |dx| + |dz| <= radius + 1 keeps the full 3 by 3 but cuts the corners of the 5
            // by 5, and the trunk cell is skipped below the top.
            for (int x : new int[]{-26, 26}) for (int z : new int[]{17, 35}) {
                put(x, -1, z, Blocks.PODZOL);
                int height = z == 17 ? 10 : 8;
                for (int y = 0; y < height; y++) put(x, y, z, Blocks.SPRUCE_LOG);
                for (int y = 3; y <= height + 1; y++) {
                    int radius = y >= height ? 1 : y % 2 == 0 ? 2 : 1;
                    for (int dx = -radius; dx <= radius; dx++) {
                        for (int dz = -radius; dz <= radius; dz++) {
                            if ((dx != 0 || dz != 0 || y >= height)
                                    && Math.abs(dx) + Math.abs(dz) <= radius + 1) {
                                put(x + dx, y, z + dz, Blocks.SPRUCE_LEAVES.defaultBlockState()
                                        .setValue(
                                                net.minecraft.world.level.block.LeavesBlock.PERSISTENT,
                                                true));
                            }
                        }
                    }
                }
                for (int dx : new int[]{-1, 1}) {
                    put(x + dx, -1, z + 2, Blocks.PODZOL);
                    put(x + dx, 0, z + 2, Blocks.FERN);
                }
            }
            // Bushes at x ±17 on rows 21 and 35: a plus of five moss blocks, leaves on the four
            // arms, and an azalea in the centre that is flowering only when complete.
            for (int x : new int[]{-17, 17}) for (int z : new int[]{21, 35}) {
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) == 2) continue;
                    put(x + dx, 0, z + dz, Blocks.MOSS_BLOCK);
                    if (dx != 0 || dz != 0) put(x + dx, 1, z + dz,
                            Blocks.AZALEA_LEAVES.defaultBlockState()
                                    .setValue(
                                            net.minecraft.world.level.block.LeavesBlock.PERSISTENT,
                                            true));
                }
                put(x, 1, z, complete ? Blocks.FLOWERING_AZALEA : Blocks.AZALEA);
            }
            // Unfinished stations get vines, attached on their north side, at x ±6 on row 25, from
            // y 2 to 4.
            if (!complete) for (int x : new int[]{-6, 6}) for (int y = 2; y <= 4; y++) {
                put(x, y, 25, Blocks.VINE.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.VineBlock.NORTH, true));
            }
        }
    }
}
