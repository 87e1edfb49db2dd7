/*
 * Runs one railway network per running server, keeping each service in a static registry filled at
 * server start. Each end-of-tick call seeds starter stations while the network is empty. After
 * that it advances the builder and trains, discovers stations near players, and refreshes
 * departure boards. Network data lives inside the land service's state. Every change builds a new
 * RailwayState and goes through commit, which also drops prepared starter plots that the new
 * network reserves. Station terminal clicks open a menu, and the donation, routing and snapshot
 * methods serve that menu.
 */
package ru.elrirel.railway;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.BlockEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

import org.slf4j.LoggerFactory;

import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;
import ru.elrirel.market.MarketService;

public final class RailwayService {
    /**
     * One service per server, compared by identity. An entry is added on SERVER_STARTED and
     * removed on SERVER_STOPPED, and the static hooks treat a missing entry as the railway not
     * being loaded.
     */
    private static final Map<MinecraftServer, RailwayService> SERVERS = new IdentityHashMap<>();

    private final MinecraftServer server;
    private final RailwaySettings settings;
    private final RailwayBuilder builder;
    private final NetworkTrains trains;
    /**
     * Combines the settings flag with, when the test mod is loaded, an environment switch. When
     * false, tick returns at once, blockChanged is ignored and operational skips the builder
     * check.
     */
    private final boolean enabled;
    /**
     * Keys already logged by report, so each distinct problem is warned about once per service
     * lifetime.
     */
    private final Set<String> reported = new HashSet<>();

    /**
     * The starter cells chosen by bootstrap, null until a search succeeds. initialIndex counts how
     * many of them have been turned into entries of initialStations.
     */
    private List<HexCell> initial;
    private int initialIndex;
    private final List<RailwayState.Station> initialStations = new ArrayList<>();

    private RailwayService(MinecraftServer server) throws IOException {
        this.server = server;
        boolean test = FabricLoader.getInstance().isModLoaded("elrirel-tests");
        RailwaySettings loaded = RailwaySettings.load(server.getWorldPath(LevelResource.ROOT));
        String testSpacing = System.getenv("ELRIREL_RAILWAY_TEST_SPACING");
        // With the test mod loaded and a spacing given in the environment, the spacing is
        // replaced, the third value is fixed at 4096 and the enabled flag and recipe are kept. A
        // non-numeric spacing throws NumberFormatException out of the constructor.
        settings = test && testSpacing != null
                ? new RailwaySettings(loaded.enabled(), Integer.parseInt(testSpacing), 4096, loaded.recipe())
                : loaded;
        this.enabled = settings.enabled()
                && (!test || "true".equals(System.getenv("ELRIREL_RAILWAY_NETWORK_TEST")));
        this.builder = new RailwayBuilder(server, this, settings.blocksPerTick());
        this.trains = new NetworkTrains(server, this);
        // Renaming commits through LandService, so it relies on the land service already being
        // available when the server starts.
        if (enabled) renameLegacyStations();
    }

    public static void initialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            try {
                SERVERS.put(server, new RailwayService(server));
            } catch (IOException e) {
                // The started handler fails and no entry is stored, so a later get for this server
                // throws "Railway not loaded".
                throw new UncheckedIOException(e);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);
        // Trains are stopped at SERVER_STOPPING, while the service can still be looked up, because
        // the registry entry is removed only at SERVER_STOPPED.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            RailwayService service = SERVERS.get(server);
            if (service != null) service.trains.stop();
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            RailwayService service = SERVERS.get(server);
            if (service != null) service.tick();
        });
        BlockEvents.USE_WITHOUT_ITEM.register((state, level, pos, player, hit) -> {
            // Only station terminals are handled. For them the use reports SUCCESS on either side,
            // but only a server player opens the menu.
            if (!state.is(Railway.STATION_TERMINAL)) return null;
            if (player instanceof ServerPlayer p) {
                get(p.level().getServer()).open(p, pos);
            }
            return InteractionResult.SUCCESS;
        });
        // Same handling as the empty-hand case, so holding an item does not get past a terminal.
        BlockEvents.USE_ITEM_ON.register((stack, state, level, pos, player, hand, hit) -> {
            if (!state.is(Railway.STATION_TERMINAL)) return null;
            if (player instanceof ServerPlayer p) {
                get(p.level().getServer()).open(p, pos);
            }
            return InteractionResult.SUCCESS;
        });
    }

    public static RailwayService get(MinecraftServer server) {
        return Objects.requireNonNull(SERVERS.get(server), "Railway not loaded");
    }

    public static void suspendPassenger(ServerPlayer player) {
        RailwayService service = SERVERS.get(player.level().getServer());
        // Without a running service the passenger is simply dismounted.
        if (service == null) player.stopRiding();
        else service.trains.suspendPassenger(player);
    }

    /**
     * True only while the railway is enabled and no station is active, for example before
     * bootstrap has committed its starters.
     */
    public static boolean waitingForStations(MinecraftServer server) {
        RailwayService s = SERVERS.get(server);
        return s != null && s.enabled && s.state().active().isEmpty();
    }

    public RailwayState state() {
        return LandService.get(server).state().railway();
    }

    public NetworkTrains trains() {
        return trains;
    }

    public boolean constructionReady() {
        return builder.upToDate();
    }

    /**
     * A link counts only if it exists and is marked built. When the railway is enabled, the
     * builder must also report it available, so a disabled railway trusts the stored flag alone.
     */
    public boolean operational(String link) {
        RailwayState.Link known = state().links().get(link);
        return known != null
                && known.built()
                && (!enabled || builder.available(link));
    }

    void repair(String link, int fragment) {
        builder.requestRepair(link, fragment);
    }

    public static void blockChanged(ServerLevel level, BlockPos pos) {
        RailwayService service = SERVERS.get(level.getServer());
        if (service != null && service.enabled) service.builder.blockChanged(pos);
    }

    /**
     * Only overworld positions are considered, and the result is false when the server has no
     * service.
     */
    public static boolean blocksFluid(ServerLevel level, BlockPos pos) {
        RailwayService service = SERVERS.get(level.getServer());
        return service != null
                && level.dimension().equals(Level.OVERWORLD)
                && service.builder.keepsDry(pos);
    }

    public static boolean removesKelp(ServerLevel level, BlockPos pos) {
        RailwayService service = SERVERS.get(level.getServer());
        return service != null
                && level.dimension().equals(Level.OVERWORLD)
                && service.builder.removesKelp(pos);
    }

    String lineStatus(String link) {
        RailwayBuilder.Status status = builder.status(link);
        String label = switch (status.phase()) {
            case READY -> "Открыт";
            case BUILDING -> "Строительство";
            case VERIFYING -> "Проверка пути";
            case REPAIRING -> "Ремонт пути";
            case BLOCKED -> status.detail();
        };
        // When the builder reports a position, its short form is appended after a separator. A
        // READY line with position 10, 64, -3 becomes the open label followed by " · 10, 64, -3".
        return label + (status.position() == null ? "" : " · " + status.position().toShortString());
    }

    /**
     * Picks, by smallest link id, the first non-operational link touching either endpoint and
     * describes its line status. If links "a" and "b" are both blocked, "a" is shown. With none, a
     * fixed no-route message is returned.
     */
    String routeNotice(String from, String to) {
        return state().links().values().stream()
                .filter(l -> !operational(l.id())
                        && (l.from().equals(from) || l.to().equals(from)
                        || l.from().equals(to) || l.to().equals(to)))
                .sorted(Comparator.comparing(RailwayState.Link::id))
                .map(l -> state().stations().get(l.from()).name() + " — "
                        + state().stations().get(l.to()).name() + ": " + lineStatus(l.id()))
                .findFirst()
                .orElse("Пока нет действующего пути к этой станции.");
    }

    /**
     * Starter plots that the new network reserves are removed from the snapshot first. Land and
     * railway changes are then committed together in a single call.
     */
    public void commit(RailwayState next, ServerPlayer player) {
        LandService land = LandService.get(server);
        LandState snapshot = land.state();
        for (LandState.PreparedStarter prepared : snapshot.preparedStarters()) {
            if (StarterDistrict.reserved(next, prepared.plot())) {
                snapshot = snapshot.withoutPreparedStarter(prepared.plot());
            }
        }
        land.commit(snapshot.withRailway(next), player);
    }

    private void tick() {
        if (!enabled || LandService.failed(server)) return;
        // While there are no stations, only bootstrap runs, so the builder and trains never tick
        // on an empty network.
        if (state().stations().isEmpty()) {
            bootstrap();
            return;
        }
        builder.tick();
        trains.tick();
        // Discovery runs every 20 game ticks and board refresh every 100. Boards are redrawn only
        // for stations with a ready structure whose board chunk is already loaded, so refreshing
        // never forces a chunk load.
        if (server.overworld().getGameTime() % 20L == 0L) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) discover(player);
        }
        if (server.overworld().getGameTime() % 100L == 0L) {
            for (RailwayState.Station station : state().stations().values()) {
                if (station.structureReady() && server.overworld().hasChunkAt(
                        StationStructure.departureBoard(station, state().spacing()))) {
                    StationStructure.refreshBoards(server.overworld(), station, state().spacing(),
                            trains.nextDeparture(station.cell().id()));
                }
            }
        }
    }

    private void bootstrap() {
        // The cell search runs only while initial is null. A failed search leaves it null, so it
        // is repeated on the next tick.
        if (initial == null) {
            Set<Plot> occupied = RailwayPlanner.occupied(LandService.get(server).state());
            // Look for three mutually adjacent free cells, spiralling out from the origin
            for (int radius = 0; radius <= 8 && initial == null; radius++) {
                search: for (int q = -radius; q <= radius; q++) {
                    for (int r = -radius; r <= radius; r++) {
                        List<HexCell> cells = List.of(
                                new HexCell(q, r), new HexCell(q + 1, r), new HexCell(q, r + 1));
                        if (cells.stream().allMatch(c -> stationFits(c, settings.spacing(), occupied))
                                && starterBiomeNearby(cells.getFirst())) {
                            initial = cells;
                            // The labelled break leaves both inner loops, and the outer loop
                            // condition then stops because initial is set.
                            break search;
                        }
                    }
                }
            }
            if (initial == null) {
                report("bootstrap", "Нет свободного места для стартовых железнодорожных станций.");
                return;
            }
        }
        // One station per tick, waiting until its chunks are loaded
        if (initialIndex < initial.size()) {
            HexCell cell = initial.get(initialIndex);
            // The fixed Y of 64 is used only for the loaded check. The station's real height comes
            // from stationHeight.
            BlockPos pos = new BlockPos(cell.x(settings.spacing()), 64, cell.z(settings.spacing()));
            // If the builder reports the area not yet loaded, the same cell is retried on the next
            // tick.
            if (!builder.loaded(pos, 2)) return;
            int y = stationHeight(cell, settings.spacing());
            // Starter stations begin in BUILDING with a restoration built from an empty recipe.
            // renameLegacyStations later uses that empty recipe to recognise starters.
            initialStations.add(new RailwayState.Station(cell, y, StationNames.initial(initialIndex),
                    RailwayState.Stage.BUILDING, Restoration.empty(Map.of()), null, null,
                    null, false));
            initialIndex++;
            return;
        }
        try {
            RailwayState next = new RailwayState(settings.spacing(), Map.of(), Map.of());
            for (RailwayState.Station station : initialStations) next = next.withStation(station);
            // Links run from the first starter to each of the others. With three starters that
            // gives two links and none between the second and third.
            for (int i = 1; i < initialStations.size(); i++) {
                next = next.withLink(plan(initialStations.getFirst(), initialStations.get(i), settings.spacing()));
            }
            commit(next, null);
        } catch (IllegalArgumentException e) {
            report("bootstrap", e.getMessage());
        }
    }

    /**
     * Gives a proper name to any station whose name is still the default "Станция " plus its cell
     * id. Starter stations, recognised by their empty recipe, are looked for as a triangle: a root
     * cell, the next q and the next r. The smallest such root in natural cell order gets starter
     * names 0 to 2 for its three roles, and every other station gets a biome-based name. Role
     * stations are handled first in role order, then the rest by cell. The network is committed
     * only if something changed.
     */
    private void renameLegacyStations() {
        RailwayState next = state();
        Set<HexCell> initialCells = next.stations().values().stream()
                .filter(s -> s.restoration().recipe().isEmpty())
                .map(RailwayState.Station::cell)
                .collect(Collectors.toSet());
        HexCell root = initialCells.stream().sorted()
                .filter(c -> initialCells.contains(new HexCell(c.q() + 1, c.r()))
                        && initialCells.contains(new HexCell(c.q(), c.r() + 1)))
                .findFirst().orElse(null);
        List<HexCell> roles = root == null ? List.of() : List.of(
                root, new HexCell(root.q() + 1, root.r()), new HexCell(root.q(), root.r() + 1));
        List<RailwayState.Station> ordered = next.stations().values().stream()
                .sorted(Comparator.<RailwayState.Station>comparingInt(
                                s -> roles.contains(s.cell()) ? roles.indexOf(s.cell()) : 3)
                        .thenComparing(RailwayState.Station::cell))
                .toList();
        for (RailwayState.Station station : ordered) {
            if (!station.name().equals("Станция " + station.cell().id())) continue;
            String name = roles.contains(station.cell())
                    ? StationNames.initial(roles.indexOf(station.cell()))
                    : newName(station.cell(), next);
            // Used names are re-read from next on every pass, so names given earlier in this loop
            // are also avoided.
            List<String> used = next.stations().values().stream()
                    .map(RailwayState.Station::name).toList();
            String base = name;
            int suffix = 2;
            while (used.contains(name)) name = base + " · " + suffix++;
            next = next.withStation(station.withName(name));
        }
        if (!next.equals(state())) commit(next, null);
    }

    private String newName(HexCell cell, RailwayState network) {
        ServerChunkCache source = server.overworld().getChunkSource();
        int x = cell.x(network.spacing());
        int z = cell.z(network.spacing());
        // The biome is sampled at the station centre in quart coordinates (block divided by 4,
        // floor), with quart Y 16 standing for block Y 64. It is read from the generator, so no
        // chunk needs to exist.
        Holder<Biome> biome = source.getGenerator().getBiomeSource()
                .getNoiseBiome(Math.floorDiv(x, 4), 16, Math.floorDiv(z, 4), source.randomState().sampler());
        // Tags are checked in order, so a biome tagged both river and ocean counts as RIVER.
        // Forest and taiga both become WOODLAND, and anything else becomes OPEN.
        StationNames.Landscape landscape = biome.is(BiomeTags.IS_RIVER)
                ? StationNames.Landscape.RIVER
                : biome.is(BiomeTags.IS_OCEAN) ? StationNames.Landscape.COAST
                : biome.is(BiomeTags.IS_MOUNTAIN) ? StationNames.Landscape.HIGHLAND
                : biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_TAIGA)
                ? StationNames.Landscape.WOODLAND : StationNames.Landscape.OPEN;
        return StationNames.choose(cell, server.overworld().getSeed(), landscape,
                network.stations().values().stream().map(RailwayState.Station::name).toList());
    }

    private int stationHeight(HexCell cell, int spacing) {
        // The terrain height from RailwayWaters is clamped into the range -59 to 304.
        return Math.clamp(RailwayWaters.height(server.overworld(),
                cell.x(spacing), cell.z(spacing)), -59, 304);
    }

    private boolean starterBiomeNearby(HexCell cell) {
        // Inside the test environment any cell is accepted.
        if (FabricLoader.getInstance().isModLoaded("elrirel-tests")) return true;
        ServerChunkCache source = server.overworld().getChunkSource();
        // Samples 16 directions, 22.5 degrees apart, on rings of 256, 512, 768 and 960 blocks, 64
        // points in all. It returns at the first forest or taiga.
        for (int radius : new int[]{256, 512, 768, 960}) {
            for (int angle = 0; angle < 16; angle++) {
                double theta = angle * Math.PI / 8.0;
                int x = cell.x(settings.spacing()) + (int) (Math.cos(theta) * radius);
                int z = cell.z(settings.spacing()) + (int) (Math.sin(theta) * radius);
                Holder<Biome> biome = source.getGenerator().getBiomeSource()
                        .getNoiseBiome(Math.floorDiv(x, 4), 16, Math.floorDiv(z, 4), source.randomState().sampler());
                if (biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_TAIGA)) return true;
            }
        }
        return false;
    }

    private RailwayState.Link plan(RailwayState.Station from, RailwayState.Station to, int spacing) {
        ServerChunkCache source = server.overworld().getChunkSource();
        // Both ends sit at block centres, moved along Z by the lane offset for that pair of cells.
        // Terrain height comes from the generator's ocean-floor heightmap plus 0.5, so planning
        // does not load chunks. Occupied land plots are passed in for the planner to route around.
        List<RailwayState.Point> points = RailwayPlanner.terrainRoute(
                new RailwayState.Point(from.cell().x(spacing) + 0.5,
                        from.y() + 0.5,
                        from.cell().z(spacing) + 0.5 + StationStructure.lane(from.cell(), to.cell())),
                new RailwayState.Point(to.cell().x(spacing) + 0.5,
                        to.y() + 0.5,
                        to.cell().z(spacing) + 0.5 + StationStructure.lane(to.cell(), from.cell())),
                RailwayPlanner.occupied(LandService.get(server).state()),
                point -> source.getGenerator().getBaseHeight(
                        (int) Math.floor(point.x()), (int) Math.floor(point.z()),
                        Heightmap.Types.OCEAN_FLOOR_WG, server.overworld(),
                        source.randomState()) + 0.5);
        RailPath path = new RailPath(points);
        // The whole corridor around the track must stay inside the world border
        for (double d = 0; d <= path.length(); d += 16.0) {
            RailwayState.Point p = path.position(d);
            if (!server.overworld().getWorldBorder().isWithinBounds(new AABB(
                    p.x() - 10, p.y(), p.z() - 10, p.x() + 10, p.y() + 6, p.z() + 10))) {
                throw new IllegalArgumentException("Железнодорожный коридор выходит за границу мира.");
            }
        }
        return new RailwayState.Link(from.cell().id(), to.cell().id(), points, false);
    }

    private boolean stationFits(HexCell cell, int spacing, Set<Plot> occupied) {
        WorldBorder border = server.overworld().getWorldBorder();
        int x = cell.x(spacing), z = cell.z(spacing);
        // Besides the planner's plot check, both corners 64 blocks out from the centre must be
        // inside the world border.
        return RailwayPlanner.stationFits(cell, spacing, occupied)
                && border.isWithinBounds(new BlockPos(x - 64, 64, z - 64))
                && border.isWithinBounds(new BlockPos(x + 64, 64, z + 64));
    }

    private void discover(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || player.isPassenger()
                || !player.level().dimension().equals(Level.OVERWORLD)
                || !LandService.authenticated(player)) return;
        HexCell cell = HexCell.containing(player.getX(), player.getZ(), state().spacing());
        double distance = Math.hypot(player.getX() - cell.x(state().spacing()),
                player.getZ() - cell.z(state().spacing()));
        // Players more than 128 blocks horizontally from the nearest cell centre are ignored.
        if (distance > 128.0) return;
        RailwayState.Station station = state().stations().get(cell.id());
        // An unknown cell that fits becomes a RUINS station with the configured restoration recipe
        // and is committed right away.
        if (station == null) {
            if (!stationFits(cell, state().spacing(), RailwayPlanner.occupied(LandService.get(server).state()))) return;
            int y = stationHeight(cell, state().spacing());
            station = new RailwayState.Station(cell, y, newName(cell, state()),
                    RailwayState.Stage.RUINS, Restoration.empty(settings.recipe()), null, null, null, false);
            commit(state().withStation(station), null);
        }
        // Opening needs ruins with a ready structure and the player within 40 blocks horizontally
        // and 12 vertically of the station height.
        if (station.stage() != RailwayState.Stage.RUINS || !station.structureReady()
                || distance > 40.0 || Math.abs(player.getY() - station.y()) > 12.0) return;
        // Connect the ruins to the first adjacent active station that a route can be planned from
        List<RailwayState.Station> parents = state().active().stream()
                .filter(s -> s.cell().distance(cell) == 1).toList();
        for (RailwayState.Station parent : parents) {
            try {
                RailwayState.Link link = plan(parent, station, state().spacing());
                station = station.discover(player.getUUID(), player.getPlainTextName(), parent.cell().id())
                        .withStructure(false);
                commit(state().withStation(station).withLink(link), null);
                player.sendSystemMessage(Component.literal("Вы открыли "
                        + station.name() + ". Восстановление и первый путь оплачиваются общими взносами в терминале."));
                return;
            } catch (IllegalArgumentException e) {
                report("discovery:" + cell.id() + ":" + parent.cell().id(), e.getMessage());
            }
        }
    }

    public boolean valid(ServerPlayer player, BlockPos terminal, String id) {
        RailwayState.Station station = state().stations().get(id);
        // The menu is valid only if the terminal is exactly the computed terminal of that station
        // and the block there is still a terminal. The player must also be alive, connected,
        // authenticated, in the overworld and within interaction reach, and land must not have
        // failed.
        return settings.enabled() && terminal != null && station != null && station.structureReady()
                && player.isAlive()
                && !player.isSpectator()
                && !player.hasDisconnected()
                && LandService.authenticated(player)
                && !LandService.failed(server)
                && player.level().dimension().equals(Level.OVERWORLD)
                && player.isWithinBlockInteractionRange(terminal, 0.0)
                && terminal.equals(StationStructure.terminal(station, state().spacing()))
                && player.level().getBlockState(terminal).is(Railway.STATION_TERMINAL);
    }

    public void open(ServerPlayer player, BlockPos pos) {
        // The station id comes from the hex cell containing the clicked block.
        String id = HexCell.containing(pos.getX(), pos.getZ(), state().spacing()).id();
        if (!valid(player, pos, id)) return;
        player.openMenu(new SimpleMenuProvider((containerId, inventory, owner)
                -> new StationMenu(containerId, inventory, player, pos, id),
                Component.literal("Железная дорога")));
        // The initial menu data is pushed only when the opened menu is a StationMenu.
        if (player.containerMenu instanceof StationMenu menu) menu.send();
    }

    public String donate(ServerPlayer player, String id) {
        RailwayState.Station station = state().stations().get(id);
        // Every donation re-runs the full terminal validation for the station's own terminal.
        if (station == null || !valid(player, StationStructure.terminal(station, state().spacing()), id)) {
            return "Подойдите к терминалу станции.";
        }
        if (station.stage() != RailwayState.Stage.RESTORING) {
            return station.stage() == RailwayState.Stage.RUINS
                    ? "Сначала откройте эту станцию, придя от соседней действующей станции."
                    : "Все ресурсы уже собраны.";
        }
        // Donating requires an empty cursor stack.
        if (!player.containerMenu.getCarried().isEmpty()) {
            return "Сначала положите предмет с курсора в инвентарь.";
        }
        HashMap<String, Integer> offered = new HashMap<>();
        // Only the 36 main and hotbar slots are scanned. Counts are merged per item path with
        // addExact, so an overflowing total throws ArithmeticException.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (plain(stack)) offered.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath(),
                    stack.getCount(), Math::addExact);
        }
        Restoration.Donation donation = station.restoration().donate(player.getUUID(), player.getPlainTextName(), offered);
        if (donation.accepted().isEmpty()) {
            return "В инвентаре нет обычных ресурсов, которых ещё не хватает.";
        }
        // A copy, because the remaining counts are decremented while slots are shrunk.
        HashMap<String, Integer> remaining = new HashMap<>(donation.accepted());
        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!plain(stack)) continue;
            String key = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
            // Takes from slots in order until the accepted count is used up. With 10 stone
            // accepted and stacks of 6 and 8, the first stack loses 6 and the second loses 4.
            int count = Math.min(stack.getCount(), remaining.getOrDefault(key, 0));
            stack.shrink(count);
            remaining.computeIfPresent(key, (k, v) -> v - count);
        }
        RailwayState.Station next = station.withRestoration(donation.next());
        // While the recipe is still incomplete, the station keeps its previous structure flag.
        if (!donation.next().complete()) next = next.withStructure(station.structureReady());
        commit(state().withStation(next), player);
        // Both menus are resent so the client sees the shrunken stacks.
        player.inventoryMenu.sendAllDataToRemote();
        player.containerMenu.sendAllDataToRemote();
        return donation.next().complete()
                ? "Смета закрыта. Строятся станция и первый перегон."
                : "Взнос принят. Лишние и особые предметы остались в инвентаре.";
    }

    private static boolean plain(ItemStack stack) {
        // Accepts only non-empty vanilla items whose components match a freshly made stack of the
        // same item, so named, enchanted or otherwise altered stacks are kept back.
        return !stack.isEmpty()
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("minecraft")
                && ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem()));
    }

    /**
     * Breadth-first search over operational links between active stations. It returns the stations
     * from start to end inclusive, or an empty list if either end is inactive or unreachable.
     * Equal endpoints give a single-element list. With links a–b and b–c, a route from a to c
     * gives [a, b, c].
     */
    public List<String> route(String from, String to) {
        RailwayState network = state();
        HashSet<String> active = new HashSet<>();
        network.active().forEach(s -> active.add(s.cell().id()));
        if (!active.contains(from) || !active.contains(to)) return List.of();
        HashMap<String, String> previous = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        // The start gets an empty predecessor, which stops the walk back in the loop below.
        previous.put(from, "");
        queue.add(from);
        while (!queue.isEmpty()) {
            String current = queue.remove();
            if (current.equals(to)) {
                ArrayList<String> path = new ArrayList<>();
                for (String id = to; !id.isEmpty(); id = previous.get(id)) path.add(id);
                Collections.reverse(path);
                return List.copyOf(path);
            }
            // Links are visited in id order, so among equally short paths the result is
            // deterministic.
            for (RailwayState.Link link : network.links().values().stream()
                    .sorted(Comparator.comparing(RailwayState.Link::id)).toList()) {
                if (!operational(link.id())) continue;
                String next = current.equals(link.from()) ? link.to()
                        : current.equals(link.to()) ? link.from() : null;
                if (next != null && active.contains(next) && !previous.containsKey(next)) {
                    previous.put(next, current);
                    queue.add(next);
                }
            }
        }
        return List.of();
    }

    public StationSnapshot snapshot(ServerPlayer player, int menu, String current, String selected,
                                    String message, int requestedPage) {
        RailwayState network = state();
        RailwayState.Station station = network.stations().get(current);
        Restoration ledger = station.restoration();
        List<RailwayState.Station> stations = network.stations().values().stream()
                .sorted(Comparator.comparing(RailwayState.Station::cell)).toList();
        // Stations are paged 128 at a time in cell order. With 300 stations there are 3 pages,
        // page 2 covers stations 256 to 299, and a request for page 5 is clamped to 2.
        int pages = Math.max(1, (stations.size() + 127) / 128);
        int page = Math.clamp(requestedPage, 0, pages - 1);
        List<StationSnapshot.Node> nodes = stations.stream()
                .skip(page * 128L)
                .limit(128L)
                .map(s -> new StationSnapshot.Node(s.cell().id(), s.name(),
                        s.cell().x(network.spacing()), s.cell().z(network.spacing()), s.stage()))
                .toList();
        HashSet<String> ids = new HashSet<>();
        nodes.forEach(n -> ids.add(n.id()));
        // Only links with both ends on the current page are included.
        List<StationSnapshot.Edge> edges = network.links().values().stream()
                .filter(l -> ids.contains(l.from()) && ids.contains(l.to()))
                .map(l -> new StationSnapshot.Edge(l.from(), l.to(), operational(l.id())))
                .toList();
        // Materials are sorted by item key, and an item not yet delivered shows 0.
        List<StationSnapshot.Material> materials = ledger.recipe().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> new StationSnapshot.Material(e.getKey(), e.getValue().count(),
                        ledger.delivered().getOrDefault(e.getKey(), 0), e.getValue().value()))
                .toList();
        List<StationSnapshot.Founder> founders = ledger.founders().values().stream()
                .map(c -> new StationSnapshot.Founder(c.name(), c.value()))
                .toList();
        Restoration.Contribution contribution = ledger.contributors().get(player.getUUID());
        // When a destination is selected but has no route, the caller's message is replaced with
        // the first problem line near either end.
        if (!selected.isEmpty() && route(current, selected).isEmpty()) {
            message = routeNotice(current, selected);
        }
        return new StationSnapshot(menu, current, selected,
                message.length() > 1024 ? message.substring(0, 1024) : message, page, pages, nodes, edges,
                route(current, selected), materials, founders, ledger.totalValue(),
                ledger.receivedValue(), contribution == null ? 0L : contribution.value(),
                MarketService.get(server).treasury(current));
    }

    private void report(String key, String message) {
        // The key is added before logging, so repeats of the same key are silent.
        if (reported.add(key)) LoggerFactory.getLogger("elrirel").warn("Railway: {}", message);
    }
}
