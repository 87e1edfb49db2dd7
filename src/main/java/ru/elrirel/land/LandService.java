/*
 * Runs land ownership and first-plot onboarding for a dedicated server, with one service per
 * running server. Unauthenticated players and players without a delivered home are held in a lobby
 * dimension at its origin. Meanwhile a background search picks a forest or taiga plot, loads its
 * chunks and scans it a few columns per tick. Plots that pass are kept as prepared starters, and
 * one is assigned and delivered when a registered player is waiting. Every change to claims,
 * homes, deposits and prepared starters goes through commit, which persists first and replaces the
 * in-memory state only after that succeeds.
 */
package ru.elrirel.land;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

import ru.elrirel.railway.RailwayState;
import ru.elrirel.railway.StarterDistrict;
import ru.elrirel.terminal.TerminalMenu;
import ru.elrirel.terminal.TerminalService;

import xyz.nikitacartes.easyauth.EasyAuth;
import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;
import xyz.nikitacartes.easyauth.storage.PlayerEntryV1;

/**
 * Per-server land service; instances are created and discarded only through the lifecycle hooks
 * registered in initialize.
 */
public final class LandService {
    public static final ResourceKey<Level> LOBBY = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("elrirel", "lobby"));
    /**
     * Keyed by identity so each server instance maps to its own service, filled on SERVER_STARTING
     * and cleared on SERVER_STOPPED.
     */
    private static final Map<MinecraftServer, LandService> SERVERS = new IdentityHashMap<>();
    private final MinecraftServer server;
    private final LandStore store;
    /**
     * Replaced only by commit after the store accepts the new state, so readers never see a state
     * that was not persisted.
     */
    private LandState state;
    private final Random random = new Random();
    private final StarterPlotPool starterPlots = new StarterPlotPool();
    /**
     * At most one starter candidate is loaded or scanned at a time; null means no search is in
     * flight.
     */
    private Search search;
    /**
     * Server tick before which no new starter candidate may be chosen; finishStarterSearch and
     * prepareStarterCandidate push it forward by a pause.
     */
    private long nextSearch;
    /**
     * Caps the per-tick scanning cost; a plot of Plot.SIZE × Plot.SIZE columns takes that many
     * columns divided by 64 ticks, rounded up.
     */
    private static final int STARTER_INSPECTION_COLUMNS_PER_TICK = 64;

    /**
     * Progress of scanning one candidate plot, carried across ticks by advanceStarterSearch.
     */
    private static final class Search {
        private final Plot plot;
        private final CompletableFuture<?> loaded;
        private final long deadline;
        /**
         * Set once the chunk-loading future has been joined without error, so later ticks skip the
         * loading checks.
         */
        private boolean ready;
        /**
         * Flat index of the next column to inspect; dx = column / Plot.SIZE and dz = column %
         * Plot.SIZE.
         */
        private int column;
        /**
         * First safe standing spot found in the inset area, or null while none has been found.
         */
        private BlockPos spawn;
        private boolean wood;

        private Search(Plot plot, CompletableFuture<?> loaded, long deadline) {
            this.plot = plot;
            this.loaded = loaded;
            this.deadline = deadline;
        }
    }

    /**
     * Loads the persisted land state from the world root and seeds the starter pool from its
     * prepared starters and railway data, so a restart keeps already prepared plots.
     */
    private LandService(MinecraftServer server) throws IOException {
        this.server = server;
        this.store = new LandStore(server.getWorldPath(LevelResource.ROOT));
        this.state = store.load();
        starterPlots.replace(state.preparedStarters(), state.railway());
    }

    /**
     * Registers lifecycle hooks, the per-tick driver and the commands; it must run before the
     * server starts so SERVER_STARTING can create the service that get and tick need.
     */
    public static void initialize() {
        LandMenu.initialize();
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            try {
                SERVERS.put(server, new LandService(server));
            } catch (IOException error) {
                // A load failure aborts startup instead of running with empty land state.
                throw new UncheckedIOException("Cannot recover land state", error);
            }
        });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Only dedicated servers are checked; the lobby dimension must exist because lobby
            // teleports require it through requireNonNull.
            if (server instanceof DedicatedServer && server.getLevel(LOBBY) == null) {
                throw new IllegalStateException("Missing protected auth dimension");
            }
            // EasyAuth must both hide coordinates and use the lobby as its world spawn; either
            // setting missing stops startup.
            if (server instanceof DedicatedServer && (!xyz.nikitacartes.easyauth.EasyAuth.config.hidePlayerCoords
                    || !LOBBY.identifier().toString().equals(xyz.nikitacartes.easyauth.EasyAuth.config.worldSpawn.dimension))) {
                throw new IllegalStateException("EasyAuth must hide coordinates in elrirel:lobby before login");
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            LandService service = SERVERS.get(server);
            if (service != null) {
                // Releases the chunk ticket of an in-flight search before shutdown.
                service.cancelStarterSearch();
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);
        // Every tick is routed to the service of that server; get throws if the service was never
        // created.
        ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> {
            var command = dispatcher.register(Commands.literal("land").executes(ctx -> {
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                player.sendSystemMessage(Component.literal("Покупка земли доступна в терминале на вашем участке."));
                return 1;
            }).then(Commands.literal("refund").executes(ctx -> {
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                // Refund errors arrive as IllegalArgumentException, whose message is shown to the
                // player; commit failures raise IllegalStateException and are not caught here.
                try {
                    get(player.level().getServer()).refund(player);
                } catch (IllegalArgumentException error) {
                    player.sendSystemMessage(Component.literal(error.getMessage()));
                }
                return 1;
            })));
            // The territory command redirects to land, so land subcommands such as refund are
            // reachable under either name.
            dispatcher.register(Commands.literal("territory").executes(ctx -> {
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                player.sendSystemMessage(Component.literal("Покупка земли доступна в терминале на вашем участке."));
                return 1;
            }).redirect(command));
        });
    }

    public static LandService get(MinecraftServer server) {
        LandService service = SERVERS.get(server);
        if (service == null) {
            throw new IllegalStateException("Land service not initialized");
        }
        return service;
    }

    public LandState state() {
        return state;
    }

    /**
     * Reports whether the store has entered its failed state; false when no service exists for
     * that server.
     */
    public static boolean failed(MinecraftServer server) {
        LandService service = SERVERS.get(server);
        return service != null && service.store.failed();
    }

    /**
     * Without the EasyAuth mod every player counts as authenticated; otherwise the player's
     * EasyAuth flag decides.
     */
    public static boolean authenticated(ServerPlayer player) {
        return !FabricLoader.getInstance().isModLoaded("easyauth")
                || ((PlayerAuth) player).easyAuth$isAuthenticated();
    }

    /**
     * Returns true when the player has been sent to the lobby to wait for a first plot, false when
     * nothing was done. It acts only on dedicated servers and only for the player object the
     * player list currently holds for that UUID. A player whose home is already delivered is left
     * alone.
     */
    public static boolean awaitStarter(ServerPlayer player) {
        if (!player.level().getServer().isDedicatedServer()
                || player.level().getServer().getPlayerList().getPlayer(player.getUUID()) != player) {
            return false;
        }
        LandState.Home home = get(player.level().getServer()).state.home(player.getUUID());
        if (home != null && home.delivered()) {
            return false;
        }
        // The location is not saved here, so EasyAuth keeps no true location for a player who has
        // no plot yet.
        lobby(player, false);
        player.sendSystemMessage(Component.literal("Добро пожаловать! Сейчас вы отправитесь на свой первый участок."));
        return true;
    }

    /**
     * Moves a player to the lobby origin at (0.5, 64, 0.5), optionally first storing their real
     * location and dimension with EasyAuth.
     */
    public static void lobby(ServerPlayer player, boolean saveLocation) {
        // Returning early when already in the lobby keeps a second call from overwriting the saved
        // location with lobby coordinates.
        if (player.level().dimension().equals(LOBBY)) {
            return;
        }
        if (saveLocation) {
            PlayerAuth auth = (PlayerAuth) player;
            auth.easyAuth$saveTrueLocation();
            auth.easyAuth$saveTrueDimension(player.level().dimension());
        }
        // The open menu is closed and any railway ride suspended before the dimension change.
        player.closeContainer();
        ru.elrirel.railway.RailwayService.suspendPassenger(player);
        player.teleportTo(Objects.requireNonNull(player.level().getServer().getLevel(LOBBY)),
                0.5, 64.0, 0.5, Set.of(), 0.0F, 0.0F, true);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
    }

    /**
     * Per-tick driver. It keeps lobby players in place, delivers homes, assigns prepared starters
     * and then advances or starts a starter search. Nothing runs once the store has failed or on a
     * non-dedicated server.
     */
    private void tick() {
        if (store.failed() || !(server instanceof DedicatedServer)) {
            return;
        }
        // The tick count is read as unsigned so the deadline and pause arithmetic on long values
        // stays non-negative.
        long tick = Integer.toUnsignedLong(server.getTickCount());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!authenticated(player)) {
                if (!player.level().dimension().equals(LOBBY)) {
                    // Unauthenticated players outside the lobby are pulled in, with their location
                    // saved so EasyAuth can restore it after login.
                    lobby(player, true);
                }
            } else if (player.level().dimension().equals(LOBBY)) {
                LandState.Home home = state.home(player.getUUID());
                if (home != null) {
                    // Delivery is retried every tick while the player stays in the lobby; deliver
                    // returns without effect when no safe spot exists yet.
                    deliver(player, home);
                } else if (tick % 200 == 0) {
                    player.sendOverlayMessage(Component.literal("Скоро вы окажетесь на своём участке…"));
                }
            }
            if (player.level().dimension().equals(LOBBY)) {
                player.setDeltaMovement(Vec3.ZERO);
                player.fallDistance = 0.0;
                player.clearFire();
                // Squared distance above 16 means more than 4 blocks from the lobby origin, which
                // snaps the player back.
                if (player.position().distanceToSqr(0.5, 64.0, 0.5) > 16.0) {
                    player.connection.teleport(0.5, 64.0, 0.5, 0.0F, 0.0F);
                }
            }
        }
        advanceStarterSearch(tick);
        assignPreparedStarters();
        // A new candidate is started only when no search runs, the pool is below capacity and the
        // pause set by nextSearch has elapsed.
        if (search != null || starterPlots.size() >= StarterPlotPool.CAPACITY || tick < nextSearch) {
            return;
        }
        prepareStarterCandidate(tick);
    }

    /**
     * Gives each waiting player the first prepared starter that still passes checks. Each rejected
     * entry is dropped from state permanently. Assignment is skipped entirely while the railway
     * service reports it is waiting for stations.
     */
    private void assignPreparedStarters() {
        if (ru.elrirel.railway.RailwayService.waitingForStations(server)) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!waitingForStarter(player)) {
                continue;
            }
            StarterPlotPool.Entry prepared;
            // Keeps polling after a rejection, so one player may consume several stale entries
            // before one is assigned or the pool runs dry.
            while ((prepared = starterPlots.poll()) != null) {
                try {
                    LandRules.Quote quote = eligible(player, prepared.plot());
                    // When any stations exist, the plot must be near an active one, even if it was
                    // prepared before the stations changed.
                    if (!state.railway().stations().isEmpty()
                            && !StarterDistrict.nearActive(state.railway(), prepared.plot())) {
                        throw new IllegalArgumentException("Prepared starter is not near an active station");
                    }
                    // More than 4 nearby claims disqualifies the plot unless it is near an active
                    // station, matching the density rule used while searching.
                    if (quote.nearby() > 4 && !StarterDistrict.nearActive(state.railway(), prepared.plot())) {
                        throw new IllegalArgumentException("Prepared starter density changed");
                    }
                    // The prepared spawn is reused if it still lies in the inset area and is safe;
                    // otherwise the whole plot is rescanned with safeSpawn.
                    BlockPos spawn = safeStarterPosition(prepared.plot(), prepared.spawn())
                            ? prepared.spawn() : safeSpawn(prepared.plot());
                    if (spawn == null) {
                        throw new IllegalArgumentException("Prepared starter surface changed");
                    }
                    LandState.Home home = new LandState.Home(player.getUUID(), prepared.plot(),
                            spawn.getX(), spawn.getY(), spawn.getZ(), false);
                    // Claim and home are committed together with a fresh region UUID; no player
                    // snapshot is attached because nothing in the inventory changed.
                    commit(state.withClaim(new LandState.Claim(
                            prepared.plot(), player.getUUID(), UUID.randomUUID()), home), null);
                    org.slf4j.LoggerFactory.getLogger("elrirel").info(
                            "Assigned a prepared starter plot; pool={}/{}",
                            starterPlots.size(), StarterPlotPool.CAPACITY);
                    deliver(player, home);
                    // One plot per player; the loop moves on to the next waiting player.
                    break;
                } catch (IllegalArgumentException ignored) {
                    // Any failed check removes that prepared starter from persisted state, so it
                    // is not offered again after a restart.
                    commit(state.withoutPreparedStarter(prepared.plot()), null);
                }
            }
        }
    }

    /**
     * True only for an authenticated player in the lobby with no home whose session entry has a
     * password and whose EasyAuth database record also exists with a non-empty password, that is,
     * a registered account.
     */
    private boolean waitingForStarter(ServerPlayer player) {
        if (authenticated(player)
                && player.level().dimension().equals(LOBBY)
                && state.home(player.getUUID()) == null
                && !((PlayerAuth) player).easyAuth$getPlayerEntryV1().password.isEmpty()) {
            PlayerEntryV1 registration = EasyAuth.DB.getUserData(player.getGameProfile().name());
            return registration != null && !registration.password.isEmpty();
        }
        return false;
    }

    /**
     * Advances the single in-flight search in stages across ticks: wait for chunks, revalidate,
     * scan up to 64 columns, then accept or reject. A load timeout or failure pauses 600 ticks;
     * every other outcome pauses 20.
     */
    private void advanceStarterSearch(long tick) {
        if (search == null) {
            return;
        }
        if (!search.ready) {
            if (!search.loaded.isDone()) {
                // The deadline is 1200 ticks after the search began, about a minute at 20 ticks
                // per second.
                if (tick >= search.deadline) {
                    finishStarterSearch(tick, 600);
                    org.slf4j.LoggerFactory.getLogger("elrirel")
                            .warn("Starter chunk loading timed out; will retry without relaxing the density limit");
                }
                return;
            }
            try {
                // join rethrows a failed load as a RuntimeException, which the catch turns into a
                // retry.
                search.loaded.join();
                search.ready = true;
            } catch (RuntimeException error) {
                finishStarterSearch(tick, 600);
                org.slf4j.LoggerFactory.getLogger("elrirel")
                        .warn("Starter chunk loading failed; will retry", error);
                return;
            }
        }

        // Eligibility is rechecked on every tick before scanning, so a claim or pool change made
        // mid-scan abandons the candidate.
        try {
            LandRules.Quote quote = eligibleStarter(search.plot);
            // Because && binds tighter than ||, the candidate is dropped when it is too dense and
            // far from active stations, or when the pool no longer accepts it.
            if (quote.nearby() > 4 && !StarterDistrict.nearActive(state.railway(), search.plot)
                    || !starterPlots.accepts(search.plot)) {
                finishStarterSearch(tick, 20);
                return;
            }
        } catch (IllegalArgumentException ignored) {
            finishStarterSearch(tick, 20);
            return;
        }

        int inspected = 0;
        while (inspected < STARTER_INSPECTION_COLUMNS_PER_TICK && search.column < Plot.SIZE * Plot.SIZE) {
            int dx = search.column / Plot.SIZE;
            int dz = search.column % Plot.SIZE;
            // A spawn is sought only in the inset columns 4 to 27 on both axes and only until one
            // is found, while wood is looked for across the whole plot.
            if (search.spawn == null && dx >= 4 && dx < 28 && dz >= 4 && dz < 28) {
                search.spawn = safeSpawnAt(search.plot, dx, dz);
            }
            if (!search.wood) {
                search.wood = hasStarterWoodAt(search.plot, dx, dz);
            }
            inspected++;
            search.column++;
        }
        // An unfinished scan resumes from search.column on the next tick.
        if (search.column < Plot.SIZE * Plot.SIZE) {
            return;
        }

        Search current = search;
        // Acceptance needs both a safe spawn and reachable wood, and the pool is asked again
        // because it may have changed during the scan.
        boolean accepted = current.spawn != null && current.wood
                && starterPlots.accepts(current.plot);
        if (accepted) {
            // Accepted plots enter persisted state; commit then rebuilds the pool from that state.
            commit(state.withPreparedStarter(new LandState.PreparedStarter(current.plot,
                    current.spawn.getX(), current.spawn.getY(), current.spawn.getZ())), null);
        }
        org.slf4j.LoggerFactory.getLogger("elrirel").info(
                "Starter candidate checked: safe={}, wood={}, accepted={}, pool={}/{}",
                current.spawn != null, current.wood, accepted,
                starterPlots.size(), StarterPlotPool.CAPACITY);
        finishStarterSearch(tick, 20);
    }

    /**
     * Releases the chunk ticket taken in prepareStarterCandidate, using the same chunk position
     * and radius, clears the search and sets the next start tick.
     */
    private void finishStarterSearch(long tick, int pause) {
        if (search != null) {
            server.overworld().getChunkSource().removeTicketWithRadius(TicketType.PLAYER_SPAWN,
                    new ChunkPos(search.plot.x() * 2 + 1, search.plot.z() * 2 + 1), 1);
        }
        search = null;
        nextSearch = tick + pause;
    }

    /**
     * Like finishStarterSearch but without scheduling a retry, for use during shutdown.
     */
    private void cancelStarterSearch() {
        if (search != null) {
            server.overworld().getChunkSource().removeTicketWithRadius(TicketType.PLAYER_SPAWN,
                    new ChunkPos(search.plot.x() * 2 + 1, search.plot.z() * 2 + 1), 1);
            search = null;
        }
    }

    /**
     * Samples up to 128 random plots and keeps the one with the fewest nearby claims. Only forest
     * or taiga plots that the pool accepts and that pass the starter eligibility check are
     * considered. The chosen plot's chunks are then requested, and scanning continues in
     * advanceStarterSearch.
     */
    private void prepareStarterCandidate(long tick) {
        Plot best = null;
        List<RailwayState.Station> stations = state.railway().active();
        // Stations exist but none are active: wait 40 ticks rather than placing plots away from
        // the railway.
        if (!state.railway().stations().isEmpty() && stations.isEmpty()) {
            nextSearch = tick + 40;
            return;
        }
        // Without stations a candidate must have fewer than 5 nearby claims.
        int density = stations.isEmpty() ? 5 : Integer.MAX_VALUE;
        for (int attempt = 0; attempt < 128; attempt++) {
            // The sampling box grows with claims plus pooled plots, 8 plot units each, capped at
            // 8192. For example, 10 claims and 2 pooled plots give 128 + 12 × 8 = 224, so x and z
            // range over −224 to 224.
            int radius = Math.min(8192, 128 + (state.claims().size() + starterPlots.size()) * 8);
            Plot candidate = new Plot(random.nextInt(radius * 2 + 1) - radius,
                    random.nextInt(radius * 2 + 1) - radius);
            // With active stations the random box is replaced by a point 160 to 960 blocks from a
            // random active station, in a random direction.
            if (!stations.isEmpty()) {
                RailwayState.Station station = stations.get(random.nextInt(stations.size()));
                double angle = random.nextDouble() * Math.PI * 2.0;
                double distance = 160.0 + random.nextDouble() * 800.0;
                candidate = Plot.containing(
                        station.cell().x(state.railway().spacing()) + (int) (Math.cos(angle) * distance),
                        station.cell().z(state.railway().spacing()) + (int) (Math.sin(angle) * distance));
            }
            var source = server.overworld().getChunkSource();
            // Noise biome coordinates are in 4-block units, so x × 8 + 4 is block x × 32 + 16 and
            // y 16 is block 64.
            var biome = source.getGenerator().getBiomeSource().getNoiseBiome(
                    candidate.x() * 8 + 4, 16, candidate.z() * 8 + 4,
                    source.randomState().sampler());
            if (!biome.is(BiomeTags.IS_FOREST) && !biome.is(BiomeTags.IS_TAIGA)) {
                continue;
            }
            if (!starterPlots.accepts(candidate)) {
                continue;
            }
            try {
                LandRules.Quote quote = eligibleStarter(candidate);
                if (quote.nearby() < density) {
                    best = candidate;
                    density = quote.nearby();
                }
            } catch (IllegalArgumentException ignored) {
            }
            // A plot with no nearby claims cannot be beaten, so sampling stops early.
            if (density == 0) {
                break;
            }
        }
        if (best == null) {
            // No usable plot was found among the samples: back off 600 ticks.
            nextSearch = tick + 600;
            org.slf4j.LoggerFactory.getLogger("elrirel")
                    .info("No eligible starter forest in 128 samples; will retry");
            return;
        }
        org.slf4j.LoggerFactory.getLogger("elrirel").info(
                "Preparing starter candidate in background (nearby={}, pool={}/{})",
                density, starterPlots.size(), StarterPlotPool.CAPACITY);
        // The ticket is centred on chunk (2x + 1, 2z + 1) with radius 1; finishStarterSearch and
        // cancelStarterSearch remove it with the same arguments.
        ChunkPos pos = new ChunkPos(best.x() * 2 + 1, best.z() * 2 + 1);
        // The deadline is 1200 ticks from now; the returned future is what advanceStarterSearch
        // waits on.
        search = new Search(best, server.overworld().getChunkSource().addTicketAndLoadWithRadius(
                TicketType.PLAYER_SPAWN, pos, 1), tick + 1200);
    }

    /**
     * Teleports a player to their home plot, preferring the stored spot when it is still safe. The
     * first successful delivery also builds the starter mine, sets the respawn point, marks the
     * home delivered and sends the welcome message.
     */
    private void deliver(ServerPlayer player, LandState.Home home) {
        ServerLevel level = server.overworld();
        BlockPos saved = new BlockPos(home.x(), home.y(), home.z());
        BlockPos pos = safePosition(home.plot(), saved) ? saved : safeSpawn(home.plot());
        // No safe spot now; the tick loop calls this again while the player stays in the lobby.
        if (pos == null) {
            return;
        }
        if (!player.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                Set.of(), 0.0F, 0.0F, true)) {
            return;
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        if (!home.delivered()) {
            // The mine is built from the position actually used, which may differ from the stored
            // one after a rescan.
            StarterMine.create(level, new LandState.Home(home.owner(), home.plot(),
                    pos.getX(), pos.getY(), pos.getZ(), false));
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(
                    Level.OVERWORLD, pos, 0.0F, 0.0F), true), false);
            // Committing with the player attaches their serialized data to the same store
            // transaction as the delivered flag.
            commit(state.delivered(player.getUUID()), player);
            player.sendSystemMessage(Component.literal("Ваш первый участок: " + home.plot().x()
                    + ", " + home.plot().z() + " (32×32 блока). Здесь можно добывать и строить. "
                    + "Первый шаг — создайте стол исследователя; его рецепт появится в книге Minecraft."));
        }
    }

    /**
     * Scans the inset columns with dx as the outer loop and returns the first safe spot, or null
     * if none is safe.
     */
    public BlockPos safeSpawn(Plot plot) {
        ServerLevel level = server.overworld();
        for (int dx = 4; dx < 28; dx++) {
            for (int dz = 4; dz < 28; dz++) {
                BlockPos pos = safeSpawnAt(plot, dx, dz);
                if (pos != null) {
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * Columns outside the inset 4 to 27 return null. The candidate Y is the heightmap top ignoring
     * leaves, the first free block above the ground, so spots under tree canopies qualify.
     */
    private BlockPos safeSpawnAt(Plot plot, int dx, int dz) {
        if (dx < 4 || dx >= 28 || dz < 4 || dz >= 28) {
            return null;
        }
        ServerLevel level = server.overworld();
        int x = plot.x() * Plot.SIZE + dx, z = plot.z() * Plot.SIZE + dz;
        BlockPos pos = new BlockPos(x, level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        return safePosition(plot, pos) ? pos : null;
    }

    /**
     * A spot is safe when it lies inside the plot, its floor and body space pass safeFloor, and
     * each of the four horizontal neighbours passes safeNeighbour.
     */
    private boolean safePosition(Plot plot, BlockPos pos) {
        return Plot.containing(pos.getX(), pos.getZ()).equals(plot) && safeFloor(pos)
                && safeNeighbour(pos, pos.north()) && safeNeighbour(pos, pos.south())
                && safeNeighbour(pos, pos.east()) && safeNeighbour(pos, pos.west());
    }

    /**
     * Adds the inset requirement to safePosition, so a stored spawn is accepted only where
     * safeSpawnAt could have produced it.
     */
    private boolean safeStarterPosition(Plot plot, BlockPos pos) {
        int dx = pos.getX() - plot.x() * Plot.SIZE;
        int dz = pos.getZ() - plot.z() * Plot.SIZE;
        return dx >= 4 && dx < 28 && dz >= 4 && dz < 28 && safePosition(plot, pos);
    }

    /**
     * The neighbour's surface may differ by at most one block. For example, a centre at Y 70
     * accepts neighbours at 69 to 71, while one at 72 fails. The neighbour's floor must also pass
     * safeFloor.
     */
    private boolean safeNeighbour(BlockPos center, BlockPos neighbour) {
        int y = server.overworld().getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, neighbour.getX(), neighbour.getZ());
        return Math.abs(y - center.getY()) <= 1
                && safeFloor(new BlockPos(neighbour.getX(), y, neighbour.getZ()));
    }

    /**
     * Requires Y above the world minimum and below max minus 2, a dirt-tag, stone, sand or gravel
     * floor with no fluid, and passable space for both the feet and the head block.
     */
    private boolean safeFloor(BlockPos pos) {
        ServerLevel level = server.overworld();
        BlockState floor = level.getBlockState(pos.below());
        return pos.getY() > level.getMinY() && pos.getY() < level.getMaxY() - 2
                && (floor.is(BlockTags.DIRT) || floor.is(Blocks.STONE) || floor.is(Blocks.SAND)
                || floor.is(Blocks.GRAVEL))
                && safeBody(pos) && safeBody(pos.above()) && floor.getFluidState().isEmpty();
    }

    /**
     * Passable means air or short plants, excluding the wither rose, with no fluid and an empty
     * collision shape.
     */
    private boolean safeBody(BlockPos pos) {
        ServerLevel level = server.overworld();
        BlockState block = level.getBlockState(pos);
        return (block.isAir() || block.is(Blocks.SHORT_GRASS) || block.is(Blocks.TALL_GRASS)
                || block.is(Blocks.FERN) || block.is(Blocks.LARGE_FERN)
                || block.is(BlockTags.FLOWERS) && !block.is(Blocks.WITHER_ROSE))
                && block.getFluidState().isEmpty()
                && block.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Looks down from the top motion-blocking block, which counts leaves, for at most 24 blocks
     * through air and leaves. It returns true at the first log and stops at any other block, so
     * only logs under the canopy count.
     */
    private boolean hasStarterWoodAt(Plot plot, int dx, int dz) {
        ServerLevel level = server.overworld();
        int x = plot.x() * Plot.SIZE + dx, z = plot.z() * Plot.SIZE + dz;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        for (int y = top - 1; y >= Math.max(level.getMinY(), top - 24); y--) {
            BlockState block = level.getBlockState(new BlockPos(x, y, z));
            if (block.is(BlockTags.LOGS)) {
                return true;
            }
            if (!block.isAir() && !block.is(BlockTags.LEAVES)) {
                break;
            }
        }
        return false;
    }

    /**
     * Shared precondition for land actions: alive, authenticated, in the overworld and with
     * nothing held on the cursor, so moved items cannot be left carried.
     */
    private void requirePlayer(ServerPlayer player) {
        if (!authenticated(player) || !player.isAlive() || !player.level().dimension().equals(Level.OVERWORLD)) {
            throw new IllegalArgumentException("Покупка доступна живому авторизованному игроку в Overworld.");
        }
        if (!player.containerMenu.getCarried().isEmpty()) {
            throw new IllegalArgumentException("Сначала уберите предмет с курсора в инвентарь.");
        }
    }

    /**
     * Location checks run first, so an out-of-border or spawn-area plot throws before any price is
     * computed.
     */
    public LandRules.Quote eligible(ServerPlayer player, Plot plot) {
        validatePlotLocation(plot);
        return LandRules.quote(state, player.getUUID(), plot);
    }

    private LandRules.Quote eligibleStarter(Plot plot) {
        validatePlotLocation(plot);
        return LandRules.starterQuote(state, plot);
    }

    /**
     * Checks two opposite corners at Y 64 against the world border and rejects plots whose
     * gapSquared to the spawn's plot is below 4.
     */
    private void validatePlotLocation(Plot plot) {
        int x = plot.x() * Plot.SIZE, z = plot.z() * Plot.SIZE;
        WorldBorder border = server.overworld().getWorldBorder();
        if (!border.isWithinBounds(new BlockPos(x, 64, z))
                || !border.isWithinBounds(new BlockPos(x + 31, 64, z + 31))) {
            throw new IllegalArgumentException("Участок выходит за границу мира.");
        }
        BlockPos spawn = server.overworld().getRespawnData().pos();
        if (plot.gapSquared(Plot.containing(spawn.getX(), spawn.getZ())) < 4) {
            throw new IllegalArgumentException("Это общественная зона спавна.");
        }
    }

    /**
     * Revalidates a quote just before it is used. Without a terminal the player must still stand
     * in the quoted plot; with one the terminal must still be valid. A freshly computed quote must
     * equal the one the player saw, so a price or region change forces reconfirmation.
     */
    private LandRules.Quote current(ServerPlayer player, LandRules.Quote expected, BlockPos terminal) {
        requirePlayer(player);
        if (terminal == null && !Plot.containing(player.getBlockX(), player.getBlockZ()).equals(expected.plot())) {
            throw new IllegalArgumentException("Вы покинули выбранный участок.");
        }
        if (terminal != null && !TerminalService.valid(player, terminal)) {
            throw new IllegalArgumentException("Вернитесь к своему терминалу и выберите участок заново.");
        }
        LandRules.Quote fresh = eligible(player, expected.plot());
        if (!fresh.equals(expected)) {
            throw new IllegalArgumentException("Цена или регион изменились. Выберите участок в терминале заново и подтвердите новую цену.");
        }
        return fresh;
    }

    public void open(ServerPlayer player) {
        requirePlayer(player);
        open(player, Plot.containing(player.getBlockX(), player.getBlockZ()), null);
    }

    public void openFromTerminal(ServerPlayer player, TerminalMenu terminalMenu, Plot plot)
            throws IOException {
        requirePlayer(player);
        if (terminalMenu == null || player.containerMenu != terminalMenu
                || !terminalMenu.stillValid(player)) {
            throw new IllegalArgumentException("Сначала откройте раздел «Земля» в своём терминале.");
        }
        // Exploration data is read from the world folder on each call, and the plot must be fully
        // explored.
        var exploration = new ru.elrirel.map.ExplorationStore(
                server.getWorldPath(LevelResource.ROOT).resolve("elrirel/exploration"))
                .load(player.getUUID());
        if (!exploration.containsPlot(plot)) {
            throw new IllegalArgumentException("Сначала исследуйте весь участок.");
        }
        open(player, plot, terminalMenu.terminalPosition());
    }

    /**
     * Claimed plots throw an exception describing the owner and region size out of 64 instead of
     * opening the menu; otherwise the menu opens with a quote computed now.
     */
    private void open(ServerPlayer player, Plot plot, BlockPos terminal) {
        LandState.Claim claim = state.claim(plot);
        if (claim != null) {
            long size = state.claims().stream()
                    .filter(candidate -> candidate.region().equals(claim.region())).count();
            throw new IllegalArgumentException("Участок " + plot.x() + ", " + plot.z()
                    + (claim.owner().equals(player.getUUID()) ? " ваш" : " чужой")
                    + "; регион " + size + "/64"
                    + ". Взнос можно вернуть через терминал.");
        }
        LandRules.Quote quote = eligible(player, plot);
        player.openMenu(new SimpleMenuProvider((id, inventory, p) ->
                new LandMenu(id, inventory, this, quote, terminal),
                Component.translatable("land.elrirel.title")));
    }

    /**
     * Maps a stack to its price key: null for empty stacks, items LandRules does not allow, or
     * stacks whose components differ from a plain stack of that item. All listed logs collapse to
     * the single key "logs".
     */
    static String resource(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (!LandRules.allowedItem(item)
                || !ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem()))) {
            return null;
        }
        return LandRules.LOGS.contains(item) ? "logs" : item;
    }

    public void deposit(ServerPlayer player, LandRules.Quote quote) {
        deposit(player, quote, null);
    }

    /**
     * Moves items from the 36 main inventory slots into the player's deposit, only up to what the
     * quote still needs for each key.
     */
    void deposit(ServerPlayer player, LandRules.Quote quote, BlockPos terminal) {
        current(player, quote, terminal);
        HashMap<String, Integer> items = new HashMap<>(state.items(player.getUUID()));
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            String resource = LandService.resource(stack);
            if (resource != null) {
                String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
                // For example, a price of 10 logs with 6 already held and a stack of 8 takes 4;
                // once the price is met, the count is 0 and the stack is left untouched.
                int count = Math.min(stack.getCount(), Math.max(0,
                        quote.price().get(resource) - LandRules.held(items, resource)));
                if (count != 0) {
                    // Deposits are recorded under the concrete item path, not the price key, so
                    // refund can return the exact item; addExact throws on overflow.
                    items.merge(item, count, Math::addExact);
                    stack.shrink(count);
                }
            }
        }
        // The shrunk stacks and the new deposit are persisted in one commit together with the
        // player snapshot, then both menus are resynced.
        commit(state.withItems(player.getUUID(), items), player);
        player.inventoryMenu.sendAllDataToRemote();
        player.containerMenu.sendAllDataToRemote();
    }

    public void buy(ServerPlayer player, LandRules.Quote quote) {
        buy(player, quote, null);
    }

    /**
     * Pays from the deposit through LandRules.pay and commits the remaining items and the new
     * claim as one state change. The quote's region is joined when it has one; otherwise a new
     * region UUID starts one.
     */
    void buy(ServerPlayer player, LandRules.Quote quote, BlockPos terminal) {
        current(player, quote, terminal);
        Map<String, Integer> remaining = LandRules.pay(state.items(player.getUUID()), quote.price());
        java.util.UUID region = quote.region() == null ? java.util.UUID.randomUUID() : quote.region();
        LandState next = state.withItems(player.getUUID(), remaining)
                .withClaim(new LandState.Claim(quote.plot(), player.getUUID(), region), null);
        commit(next, player);
        player.closeContainer();
        player.sendSystemMessage(Component.literal("Участок куплен. Размер региона: "
                + quote.size() + "/64"
                + ". Остаток взноса можно вернуть через терминал."));
    }

    /**
     * Returns deposited items in stacks of up to 64, filling empty slots or merging into matching
     * stacks. Whatever does not fit stays recorded in the deposit.
     */
    public void refund(ServerPlayer player) {
        requirePlayer(player);
        HashMap<String, Integer> items = new HashMap<>(state.items(player.getUUID()));
        // Iterating a copy allows items to be removed or updated inside the loop.
        for (Map.Entry<String, Integer> entry : Map.copyOf(items).entrySet()) {
            Item item = BuiltInRegistries.ITEM.getValue(
                    Identifier.withDefaultNamespace(entry.getKey()));
            int remaining = entry.getValue();
            while (remaining > 0) {
                ItemStack stack = new ItemStack(item, Math.min(64, remaining));
                int offered = stack.getCount();
                for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
                    ItemStack existing = player.getInventory().getItem(slot);
                    if (existing.isEmpty()) {
                        // An empty slot takes the whole batch, which ends the slot loop for that
                        // batch.
                        player.getInventory().setItem(slot, stack.copy());
                        stack.setCount(0);
                    } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                        int added = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                        existing.grow(added);
                        stack.shrink(added);
                    }
                }
                int inserted = offered - stack.getCount();
                remaining -= inserted;
                // Stops when a batch inserts nothing. For example, 100 items with one empty slot:
                // 64 go in, then the next batch of 36 finds no room, so 36 remain stored.
                if (inserted == 0) {
                    break;
                }
            }
            if (remaining == 0) {
                items.remove(entry.getKey());
            } else {
                items.put(entry.getKey(), remaining);
            }
        }
        commit(state.withItems(player.getUUID(), items), player);
        player.inventoryMenu.sendAllDataToRemote();
        player.containerMenu.sendAllDataToRemote();
        player.sendSystemMessage(Component.literal(items.isEmpty()
                ? "Взнос возвращён в инвентарь."
                : "Инвентарь заполнен. Остаток сохранён; освободите место и повторите возврат в терминале."));
    }

    public ru.elrirel.economy.WorldTransactionStore transactions() {
        return store.transactions();
    }

    /**
     * Persists the next state, with an optional compressed NBT snapshot of the player, before
     * swapping it in and rebuilding the starter pool. Any IO or runtime error marks the store
     * faulted, halts the server and throws, so memory never runs ahead of the journal.
     */
    public void commit(LandState next, ServerPlayer player) {
        try {
            byte[] data = null;
            if (player != null) {
                TagValueOutput output = TagValueOutput.createWithContext(
                        ProblemReporter.DISCARDING, player.registryAccess());
                player.saveWithoutId(output);
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                NbtIo.writeCompressed(output.buildResult(), bytes);
                data = bytes.toByteArray();
            }
            store.commit(next, player == null ? null : player.getUUID(), data);
            state = next;
            // The pool is rebuilt from committed state after every change, keeping it in step with
            // persisted prepared starters.
            starterPlots.replace(state.preparedStarters(), state.railway());
        } catch (IOException | RuntimeException error) {
            store.fault();
            org.slf4j.LoggerFactory.getLogger("elrirel")
                    .error("Land transaction failed; stopping for journal recovery", error);
            server.halt(false);
            throw new IllegalStateException("Ошибка сохранения территории; сервер остановлен для восстановления.", error);
        }
    }
}
