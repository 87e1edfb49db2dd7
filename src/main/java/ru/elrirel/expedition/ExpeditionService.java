package ru.elrirel.expedition;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.BlockEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

import ru.elrirel.economy.WalletService;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;
import ru.elrirel.network.ExpeditionTargetPayload;
import ru.elrirel.railway.StarterDistrict;

/**
 * Static methods serve commands, block events and menus by reading state through LandService; the
 * instance part only owns the search queue, the save-error map and the login announcement set for
 * one server.
 */
public final class ExpeditionService {
    /**
     * Size of the symbol pool shuffled by answer(): answer() rejects longer codes, and buildTower
     * asks for exactly this many entries, one clue block per tower row.
     */
    public static final int SYMBOLS = 4;

    /**
     * Computed on demand by stage(), never stored. READY_* means the previous site is finished and
     * the next one has no plot yet, and SEARCHING_* is reported only while a Pending entry exists
     * for the player.
     */
    public enum Stage { LOCKED, AVAILABLE, SEARCHING_TOWER, TOWER, READY_CAMP, SEARCHING_CAMP, CAMP, COMPLETE, READY_MINE, SEARCHING_MINE, MINE, MINE_COMPLETE, READY_OBSERVATORY, SEARCHING_OBSERVATORY, OBSERVATORY, OBSERVATORY_COMPLETE }

    /**
     * Keyed by object identity, so each running server gets its own service regardless of how
     * server objects compare; entries are added on SERVER_STARTING and removed on SERVER_STOPPED.
     */
    private static final Map<MinecraftServer, ExpeditionService> SERVERS = new IdentityHashMap<>();
    /**
     * Index i is the block shown for answer value i at a tower clue row, so reordering this list
     * changes which block stands for each code symbol on towers that are already built.
     */
    private static final List<Block> CLUES = List.of(Blocks.GOLD_BLOCK, Blocks.SPRUCE_LEAVES, Blocks.LAPIS_BLOCK, Blocks.REDSTONE_BLOCK);
    private final MinecraftServer server;
    /**
     * Stores search progress per player, phase kind and anchor plot in files under the world root;
     * startSearch reads the resume cursor from it and finish writes it back.
     */
    private final ExpeditionSearchStore searches;
    /**
     * Holds at most one search per player. Iteration order is the round-robin queue: tick()
     * reinserts a search that did work so the others are visited first on the next tick.
     */
    private final Map<UUID, Pending> pending = new LinkedHashMap<>();
    /**
     * Storage failure reports per player. saveSearch fills this on IOException and clears it on
     * the next successful save, and searchReport shows it in place of the stored entry while it is
     * present.
     */
    private final Map<UUID, ExpeditionSearch.Report> saveErrors = new HashMap<>();
    /**
     * Players who already got the login hint during this server run; disconnect removes them, so
     * the hint is checked again on the next login.
     */
    private final Set<UUID> announced = new HashSet<>();

    /**
     * kind() maps TOWER..OBSERVATORY to 1..4 (MINE is ordinal 2, so kind 3), and that number keys
     * both the candidate list and the search store, so the constant order must not change.
     */
    enum Phase { TOWER, CAMP, MINE, OBSERVATORY; int kind() { return ordinal() + 1; } }

    /**
     * One batch of a search: a slice of the full candidate list, starting at absolute offset start
     * in a list of total plots, plus the plot whose chunks are currently loading and per-Reason
     * rejection counts.
     */
    static final class Pending {
        final UUID player;
        final Phase phase;
        final Plot anchor;
        final List<Plot> candidates;
        final int start, total;
        /**
         * deadline limits this batch, while runDeadline is shared by every batch chained from one
         * request, so a chain of restarts cannot run past it.
         */
        final long deadline, runDeadline;
        /**
         * Indexed by Reason ordinal; finish turns it into the logged rejection map, and
         * ExpeditionSearch.dominant picks the stored reason from it when a slice is used up.
         */
        final int[] rejected = new int[ExpeditionSearch.Reason.values().length];
        /**
         * index counts plots taken from the slice, including one that is still loading; checked
         * counts only plots that were rejected.
         */
        int index, checked;
        Plot loading;
        CompletableFuture<?> loaded;
        /**
         * Tick after which an unfinished chunk load is abandoned and the plot is rejected as
         * LOADING; tick() sets it 200 ticks after the ticket request.
         */
        long loadDeadline;

        Pending(UUID player, Phase phase, Plot anchor, List<Plot> candidates, int start, int total, long tick,
                long runDeadline) {
            this.player = player;
            this.phase = phase;
            this.anchor = anchor;
            this.candidates = candidates;
            this.start = start;
            this.total = total;
            this.runDeadline = runDeadline;
            // A batch gets 600 ticks but never outlives the run: started at tick 1000 with
            // runDeadline 4600 it ends at 1600, and started at tick 4200 it ends at 4600.
            deadline = Math.min(tick + 600, runDeadline);
        }

        /**
         * Every rejection also advances checked, so checked equals the sum of the rejected array.
         */
        void reject(ExpeditionSearch.Reason reason) { rejected[reason.ordinal()]++; checked++; }
        // Position of the next unchecked candidate; a plot still loading counts as unchecked.
        int cursor() { return start + index - (loading == null ? 0 : 1); }
    }
    /**
     * Opens the search store for this world; an IOException is rethrown unchecked, so the
     * SERVER_STARTING callback fails before the service is put into SERVERS and later get() calls
     * report it as not initialized.
     */
    private ExpeditionService(MinecraftServer server) {
        this.server = server;
        try {
            searches = new ExpeditionSearchStore(server.getWorldPath(LevelResource.ROOT));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /**
     * Must run once during mod setup, before any server starts, since the lifecycle, tick and
     * disconnect hooks registered here are what create, drive and dispose of each server's
     * service.
     */
    public static void initialize() {
        ExpeditionBlocks.initialize();
        ExpeditionMenu.initialize();
        // /expedition needs a player source: getPlayerOrException throws for a console or command
        // block, and a player gets guide() for their current stage.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> dispatcher.register(Commands
                .literal("expedition").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    get(context.getSource().getServer()).guide(player);
                    return 1;
                })));
        // Both use hooks go through the static interact, which returns null for blocks outside the
        // expedition set and SUCCESS for expedition blocks.
        BlockEvents.USE_WITHOUT_ITEM.register((state, level, pos, player, hit) -> interact(state, pos, player));
        BlockEvents.USE_ITEM_ON.register((stack, state, level, pos, player, hand, hit) -> interact(state, pos, player));
        // The service is created here, so get() throws for any call made before this server
        // started.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> SERVERS.put(server, new ExpeditionService(server)));
        // Stopping finishes every pending search as INTERRUPTED, which stores the cursors and
        // removes chunk tickets, before the service is dropped.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ExpeditionService service = SERVERS.remove(server);
            if (service != null) service.clear();
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            ExpeditionService service = SERVERS.get(server);
            if (service != null) service.tick();
        });
        // Disconnects finish the player's search at once instead of waiting for tick() to notice
        // through canContinue.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ExpeditionService service = SERVERS.get(server);
            if (service != null) service.disconnect(handler.player.getUUID());
        });
    }

    /**
     * Throws IllegalStateException when no service was registered for this server, which covers
     * calls before SERVER_STARTING and a store that failed to open.
     */
    private static ExpeditionService get(MinecraftServer server) {
        ExpeditionService service = SERVERS.get(server);
        if (service == null) throw new IllegalStateException("Expedition service is not initialized");
        return service;
    }

    /**
     * Returns null while the player has no expedition record yet, that is before the tower is
     * placed.
     */
    public static LandState.Expedition expedition(ServerPlayer player) {
        return LandService.get(player.level().getServer()).state().expedition(player.getUUID());
    }

    /**
     * Player checks come first, so a dead, spectating, disconnected, non-overworld or
     * unauthenticated player reads as LOCKED even with saved progress. A running search wins over
     * stored state, and the remaining checks follow the chain: completed, campPlot set,
     * campCompleted true and minePlot null gives READY_MINE.
     */
    public static Stage stage(ServerPlayer player) {
        if (!LandService.authenticated(player) || !player.isAlive() || player.isSpectator() || player.hasDisconnected()
                || !player.level().dimension().equals(Level.OVERWORLD) || LandService.failed(player.level().getServer()))
            return Stage.LOCKED;
        ExpeditionService service = get(player.level().getServer());
        Pending search = service.pending.get(player.getUUID());
        if (search != null) return switch (search.phase) {
            case TOWER -> Stage.SEARCHING_TOWER;
            case CAMP -> Stage.SEARCHING_CAMP;
            case MINE -> Stage.SEARCHING_MINE;
            case OBSERVATORY -> Stage.SEARCHING_OBSERVATORY;
        };
        LandState land = LandService.get(player.level().getServer()).state();
        LandState.Expedition current = land.expedition(player.getUUID());
        // Without an expedition record the first step opens only once the player's home exists and
        // is marked delivered.
        if (current == null) {
            LandState.Home home = land.home(player.getUUID());
            return home != null && home.delivered() ? Stage.AVAILABLE : Stage.LOCKED;
        }
        if (!current.completed()) return Stage.TOWER;
        if (current.campPlot() == null) return Stage.READY_CAMP;
        if (!current.campCompleted()) return Stage.CAMP;
        if (current.minePlot() == null) return Stage.READY_MINE;
        if (!current.mineCompleted()) return Stage.MINE;
        if (current.observatory() == null) return Stage.READY_OBSERVATORY;
        // observatory() set but not completed is OBSERVATORY; completed is the end of the chain.
        return current.observatory().completed() ? Stage.OBSERVATORY_COMPLETE : Stage.OBSERVATORY;
    }

    /**
     * With an observatory the result counts correctly set lenses (0 to 3). Otherwise it counts
     * pump bits once the camp is complete, or trail seal bits before that, so trailMask 0b101
     * gives 2. No record gives 0.
     */
    public static int progress(ServerPlayer player) {
        LandState.Expedition current = expedition(player);
        return current != null && current.observatory() != null
                ? observatoryProgress(player.getUUID(), current.observatory())
                : current == null ? 0 : current.campCompleted()
                ? Integer.bitCount(current.pumpMask()) : Integer.bitCount(current.trailMask());
    }

    /**
     * Reports only for stages where a search can start or is running, and everything else gets
     * EMPTY. A running search reports NONE with its rejection count so far; otherwise a pending
     * save error wins over the stored entry.
     */
    public static ExpeditionSearch.Report searchReport(ServerPlayer player) {
        Stage stage = stage(player);
        if (stage != Stage.AVAILABLE && stage != Stage.READY_CAMP && stage != Stage.READY_MINE
                && stage != Stage.SEARCHING_TOWER && stage != Stage.SEARCHING_CAMP
                && stage != Stage.SEARCHING_MINE && stage != Stage.READY_OBSERVATORY
                && stage != Stage.SEARCHING_OBSERVATORY) return ExpeditionSearch.Report.EMPTY;
        ExpeditionService service = get(player.level().getServer());
        Pending running = service.pending.get(player.getUUID());
        // exhausted is false while running because the batch may still find a plot or leave
        // candidates for a later batch.
        if (running != null)
            return new ExpeditionSearch.Report(ExpeditionSearch.Reason.NONE, running.checked, false);
        ExpeditionSearch.Report error = service.saveErrors.get(player.getUUID());
        if (error != null) return error;
        LandState land = LandService.get(player.level().getServer()).state();
        // Must match Phase.kind() (TOWER 1, CAMP 2, MINE 3, OBSERVATORY 4), or the report reads
        // another phase's store entry.
        int kind = stage == Stage.AVAILABLE || stage == Stage.SEARCHING_TOWER ? 1
                : stage == Stage.READY_CAMP || stage == Stage.SEARCHING_CAMP ? 2
                : stage == Stage.READY_MINE || stage == Stage.SEARCHING_MINE ? 3 : 4;
        // Here no search is running, so the stage is AVAILABLE or a READY_* stage, each of which
        // guarantees that the home or expedition record read below exists. Anchors match those
        // used by requestNext.
        Plot anchor = kind == 1 ? land.home(player.getUUID()).plot()
                : kind == 2 ? land.expedition(player.getUUID()).plot()
                : kind == 3 ? land.expedition(player.getUUID()).campPlot()
                : land.expedition(player.getUUID()).minePlot();
        ExpeditionSearchStore.Entry saved = service.searches.get(player.getUUID(), kind, anchor);
        return new ExpeditionSearch.Report(saved.reason(), saved.checked(), saved.exhausted());
    }

    /**
     * Entry point for callers outside this class; returns false when the player's stage cannot
     * start a search or the search cannot be started.
     */
    public static boolean request(ServerPlayer player) {
        return get(player.level().getServer()).requestNext(player);
    }

    /**
     * The block list must cover every block handled by the public interact, or those blocks never
     * reach it. Blocks outside it return null from the hook.
     */
    private static InteractionResult interact(BlockState state, BlockPos pos, Player player) {
        if (!state.is(ExpeditionBlocks.SIGNAL_CONSOLE) && !state.is(ExpeditionBlocks.TOWER_TERMINAL)
                && !state.is(ExpeditionBlocks.TRAIL_SEAL) && !state.is(ExpeditionBlocks.FIELD_CACHE)
                && !state.is(ExpeditionBlocks.MINE_PUMP) && !state.is(ExpeditionBlocks.MINE_CACHE)
                && !state.is(ExpeditionBlocks.MINE_PARTS) && !state.is(ExpeditionBlocks.SECRET_CACHE)
                && !state.is(ExpeditionBlocks.MINE_BONUS)
                && !state.is(ExpeditionBlocks.OBSERVATORY_LENS)
                && !state.is(ExpeditionBlocks.OBSERVATORY_NOTES)
                && !state.is(ExpeditionBlocks.OBSERVATORY_ARCHIVE)) return null;
        // Only a server-side player is handled, yet SUCCESS is returned for any player touching an
        // expedition block.
        if (player instanceof ServerPlayer serverPlayer) interact(serverPlayer, pos);
        return InteractionResult.SUCCESS;
    }

    /**
     * Each step is anchored on the previous site's plot: home plot for the tower, tower plot for
     * the camp, camp plot for the mine, mine plot for the observatory. Stages outside these four
     * return false.
     */
    private boolean requestNext(ServerPlayer player) {
        LandState land = LandService.get(server).state();
        return switch (stage(player)) {
            case AVAILABLE -> startSearch(player, Phase.TOWER, land.home(player.getUUID()).plot());
            case READY_CAMP -> startSearch(player, Phase.CAMP, land.expedition(player.getUUID()).plot());
            case READY_MINE -> startSearch(player, Phase.MINE, land.expedition(player.getUUID()).campPlot());
            case READY_OBSERVATORY -> startSearch(player, Phase.OBSERVATORY,
                    land.expedition(player.getUUID()).minePlot());
            default -> false;
        };
    }

    /**
     * The stage is read before the request because a successful request changes it to SEARCHING_*,
     * and the start message depends on which stage the player was in.
     */
    private void guide(ServerPlayer player) {
        Stage before = stage(player);
        if (requestNext(player)) {
            // requestNext succeeds only from AVAILABLE or a READY_* stage, so the last branch here
            // covers READY_OBSERVATORY.
            player.sendSystemMessage(Component.literal(before == Stage.AVAILABLE
                    ? "Экспедиция к сигнальной башне готовится."
                    : before == Stage.READY_CAMP
                    ? "Экспедиция «Забытый лагерь» готовится."
                    : before == Stage.READY_MINE
                    ? "Экспедиция «Затопленная штольня» готовится."
                    : "Экспедиция «Обсерватория смотрителя» готовится."));
            return;
        }
        // When no search started: LOCKED gets the access hint, a running search gets a wait hint,
        // and every other stage (including a READY stage whose search could not start) re-sends
        // the target text and the map marker.
        if (before == Stage.LOCKED) {
            player.sendSystemMessage(Component.literal(
                    "Экспедиция доступна после входа и получения первого участка."));
        } else if (before == Stage.SEARCHING_TOWER || before == Stage.SEARCHING_CAMP
                || before == Stage.SEARCHING_MINE || before == Stage.SEARCHING_OBSERVATORY) {
            player.sendSystemMessage(Component.literal(
                    "Экспедиция готовится. Можно закрыть терминал."));
        } else {
            LandState.Expedition current = expedition(player);
            if (current != null) tell(player, current);
            sync(player);
        }
    }

    private boolean startSearch(ServerPlayer player, Phase phase, Plot anchor) {
        // A fresh request gives the whole chain of batches 3600 ticks from now. The tick count is
        // read unsigned so the sum does not go negative.
        return startSearch(player, phase, anchor, Integer.toUnsignedLong(server.getTickCount()) + 3600);
    }

    /**
     * Refuses when the player already has a search or the run deadline has passed. The candidate
     * list depends on anchor, player and kind, so each restart rebuilds the same list and
     * ExpeditionSearch.start picks the resume point from the stored entry.
     */
    private boolean startSearch(ServerPlayer player, Phase phase, Plot anchor, long runDeadline) {
        UUID id = player.getUUID();
        long tick = Integer.toUnsignedLong(server.getTickCount());
        if (pending.containsKey(id) || tick >= runDeadline) return false;
        List<Plot> candidates = ExpeditionSearch.candidates(anchor, id, phase.kind());
        ExpeditionSearchStore.Entry saved = searches.get(id, phase.kind(), anchor);
        int start = ExpeditionSearch.start(saved.next(), saved.exhausted(), candidates.size());
        // A batch covers at most 128 candidates: with 300 candidates and a resume point of 256,
        // end is 300 and the batch has 44 plots.
        int end = Math.min(start + 128, candidates.size());
        // start equal to end means no candidates remain, so nothing is queued.
        if (end == start) return false;
        // The INTERRUPTED entry at the batch start is written before queuing, so a batch cut short
        // by a stop still has its resume point on disk. If that write fails, no search starts and
        // saveErrors holds a STORAGE report.
        if (!saveSearch(id, new ExpeditionSearchStore.Entry(phase.kind(), anchor, start,
                ExpeditionSearch.Reason.INTERRUPTED, 0, false))) return false;
        // subList is a view into the full list, and start keeps the absolute offset that cursor()
        // adds back.
        pending.put(id, new Pending(id, phase, anchor, candidates.subList(start, end), start,
                candidates.size(), tick, runDeadline));
        // Adds this tag on every successful start.
        player.addTag("elrirel.journal.accepted.EXPEDITIONS");
        return true;
    }

    /**
     * Used by the create methods as their own availability guard, separate from the checks the
     * search already made.
     */
    private boolean available(Plot plot) { return unavailableReason(plot) == ExpeditionSearch.Reason.NONE; }

    /**
     * Checks run in a fixed order, and the first hit decides the reason: starter district,
     * nearness to any player's expedition site, nearness to any claim, then the world border and
     * spawn distance.
     */
    private ExpeditionSearch.Reason unavailableReason(Plot plot) {
        LandState state = LandService.get(server).state();
        if (StarterDistrict.reserved(state.railway(), plot)) return ExpeditionSearch.Reason.OCCUPIED;
        // Includes every site of every expedition, the player's own included; the long casts in
        // close() keep the subtraction from overflowing for extreme plot coordinates.
        if (state.expeditions().values().stream().anyMatch(expedition ->
                close(plot, expedition.plot()) || expedition.campPlot() != null && close(plot, expedition.campPlot())
                        || expedition.minePlot() != null && close(plot, expedition.minePlot())
                || expedition.observatory() != null && close(plot, expedition.observatory().plot())))
            return ExpeditionSearch.Reason.OCCUPIED;
        // Same 3x3 neighbourhood as close(): a claim on plot (5,5) blocks plots whose x and z both
        // lie in 4..6.
        for (LandState.Claim claim : state.claims()) {
            if (Math.abs((long) claim.plot().x() - plot.x()) <= 1
                    && Math.abs((long) claim.plot().z() - plot.z()) <= 1)
                return ExpeditionSearch.Reason.OCCUPIED;
        }
        // Block coordinates of the plot's corner; the border test checks this corner and the block
        // 31 further along each axis.
        int x = plot.x() * Plot.SIZE, z = plot.z() * Plot.SIZE;
        WorldBorder border = server.overworld().getWorldBorder();
        if (!border.isWithinBounds(new BlockPos(x, 64, z))
                || !border.isWithinBounds(new BlockPos(x + 31, 64, z + 31)))
            return ExpeditionSearch.Reason.BOUNDARY;
        // The candidate must keep a gapSquared of at least 4 from the plot containing the world
        // respawn position, or it is rejected as BOUNDARY.
        BlockPos spawn = server.overworld().getRespawnData().pos();
        return plot.gapSquared(Plot.containing(spawn.getX(), spawn.getZ())) >= 4
                ? ExpeditionSearch.Reason.NONE : ExpeditionSearch.Reason.BOUNDARY;
    }

    /**
     * True for the same plot or any of its eight neighbours; coordinates are widened to long so
     * the difference cannot overflow.
     */
    private static boolean close(Plot first, Plot second) {
        return Math.abs((long) first.x() - second.x()) <= 1
                && Math.abs((long) first.z() - second.z()) <= 1;
    }

    /**
     * On IOException the player gets a STORAGE report carrying this entry's checked count and the
     * exhausted flag of whatever the store currently returns for that key, and the failure is
     * logged; the return value tells callers whether to continue.
     */
    private boolean saveSearch(UUID player, ExpeditionSearchStore.Entry entry) {
        try {
            searches.save(player, entry);
            saveErrors.remove(player);
            return true;
        } catch (IOException error) {
            saveErrors.put(player, new ExpeditionSearch.Report(ExpeditionSearch.Reason.STORAGE, entry.checked(),
                    searches.get(player, entry.kind(), entry.anchor()).exhausted()));
            org.slf4j.LoggerFactory.getLogger("elrirel").error(
                    "Cannot save expedition search history", error);
            return false;
        }
    }

    private void release(Pending search) {
        // The ticket is kept while another pending search is loading an equal plot, since both
        // requests share the same ticket position.
        if (search.loading != null && pending.values().stream()
                .noneMatch(other -> other != search && search.loading.equals(other.loading)))
            removeTicket(search.loading);
        // Clearing loading changes cursor(), which is why finish reads the cursor before calling
        // this.
        search.loading = null;
        search.loaded = null;
    }

    /**
     * The cursor is read before release: with start 128, index 5 and a plot still loading, it is
     * 132, so that plot is retried next time; after release it would be 133 and the plot would be
     * skipped.
     */
    private boolean finish(Pending search, ExpeditionSearch.Reason reason) {
        int cursor = search.cursor();
        release(search);
        pending.remove(search.player);
        // exhausted is stored once the cursor reaches the end of the full candidate list, not just
        // of this batch.
        boolean saved = saveSearch(search.player, new ExpeditionSearchStore.Entry(search.phase.kind(),
                search.anchor, cursor, reason, search.checked, cursor >= search.total));
        // Only reasons with a nonzero count are logged, in Reason declaration order.
        Map<ExpeditionSearch.Reason, Integer> rejected = new LinkedHashMap<>();
        for (ExpeditionSearch.Reason cause : ExpeditionSearch.Reason.values())
            if (search.rejected[cause.ordinal()] > 0) rejected.put(cause, search.rejected[cause.ordinal()]);
        org.slf4j.LoggerFactory.getLogger("elrirel").info(
                "Expedition search {} stopped: reason={}, checked={}, next={}, rejections={}",
                search.phase, reason, search.checked, cursor, rejected);
        // Callers use this result to decide whether to chain another batch, so a failed save ends
        // the run.
        return saved;
    }

    private void tick() {
        // Unsigned read so comparisons with stored deadlines stay consistent.
        long tick = Integer.toUnsignedLong(server.getTickCount());
        // Each authenticated player outside the lobby dimension is handled once per server run;
        // the set add is the guard, so a player counts as announced even when the only action is
        // sync.
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (LandService.authenticated(player) && !player.level().dimension().equals(LandService.LOBBY)
                    && announced.add(player.getUUID())) {
                Stage stage = stage(player);
                if (stage == Stage.AVAILABLE) player.sendSystemMessage(Component.literal(
                        "На терминале доступна первая экспедиция."));
                else if (stage == Stage.READY_CAMP) player.sendSystemMessage(Component.literal(
                        "На терминале доступно продолжение экспедиции."));
                else if (stage == Stage.READY_MINE || stage == Stage.READY_OBSERVATORY) {
                    player.sendSystemMessage(Component.literal(
                            "В терминале открылась новая экспедиция."));
                }
                else sync(player);
            }
        // Per-tick budget: one structure scan and eight candidate checks shared by all searches.
        int scans = 1;
        // Eight candidate availability checks per tick across all searches, in queue order, so
        // searches at the front use the budget first.
        int choices = 8;
        // Chunk loads in flight across all searches; new loads are limited to two at a time, and
        // every branch that drops a load decrements this.
        int loading = (int) pending.values().stream().filter(s -> s.loaded != null).count();
        // Iterates a copy because finish, the success path and the queue rotation all change
        // pending during the loop.
        for (Pending search : List.copyOf(pending.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(search.player);
            // A player who left, died, changed dimension or no longer fits the phase ends the
            // search as INTERRUPTED, which keeps the cursor and does not restart.
            if (!canContinue(player, search)) {
                if (search.loaded != null) loading--;
                finish(search, ExpeditionSearch.Reason.INTERRUPTED);
                continue;
            }
            // A batch that reached its deadline stores LOADING and is restarted from the stored
            // entry only if the save worked, the batch advanced (cursor past start), candidates
            // remain, the run has time left and the player still qualifies; a batch with no
            // progress ends the run.
            if (tick >= search.deadline) {
                if (search.loaded != null) loading--;
                int cursor = search.cursor();
                if (finish(search, ExpeditionSearch.Reason.LOADING)
                        && cursor > search.start && cursor < search.total && tick < search.runDeadline
                        && canContinue(player, search)) startSearch(player, search.phase, search.anchor,
                        search.runDeadline);
                continue;
            }
            // Only a search that used budget or finished a load this tick is moved to the back of
            // the queue.
            boolean worked = false;
            if (search.loaded != null) {
                // An unfinished load waits until loadDeadline, then the plot is rejected as
                // LOADING and its ticket released, which frees a load slot.
                if (!search.loaded.isDone()) {
                    if (tick < search.loadDeadline) continue;
                    search.reject(ExpeditionSearch.Reason.LOADING);
                    release(search);
                    loading--;
                    worked = true;
                } else if (scans > 0) {
                    scans--;
                    loading--;
                    worked = true;
                    try {
                        // join rethrows a failed load as an unchecked exception, which the catch
                        // below turns into an ERROR rejection.
                        search.loaded.join();
                        // Availability is checked again because other players' expeditions or
                        // claims may have changed while the chunks loaded.
                        ExpeditionSearch.Reason reason = unavailableReason(search.loading);
                        Placement placement = reason == ExpeditionSearch.Reason.NONE
                                ? structureFloor(server.overworld(), search.loading, search.phase)
                                : new Placement(null, reason);
                        // The create methods validate and may throw IllegalArgumentException,
                        // which is caught below as ERROR while the search stays queued; only after
                        // a create returns is the search removed, without a store write.
                        if (placement.floor != null) {
                            LandState.Expedition created = switch (search.phase) {
                                case TOWER -> createTower(player, search.loading, placement.floor);
                                case CAMP -> createCamp(player, search.loading, placement.floor);
                                case MINE -> createMine(player, search.loading, placement.floor);
                                case OBSERVATORY -> createObservatory(player, search.loading, placement.floor);
                            };
                            pending.remove(search.player);
                            tell(player, created);
                            sync(player);
                        } else search.reject(placement.reason);
                    } catch (RuntimeException error) {
                        search.reject(ExpeditionSearch.Reason.ERROR);
                        org.slf4j.LoggerFactory.getLogger("elrirel").warn(
                                "Cannot prepare expedition structure candidate", error);
                    } finally {
                        release(search);
                    }
                }
            }
            // A search that succeeded above is no longer queued and needs no further work this
            // tick.
            if (!pending.containsKey(search.player)) continue;
            // Plots are taken one by one until one starts loading, the slice or the shared budget
            // runs out.
            while (search.loaded == null && search.index < search.candidates.size() && choices > 0) {
                Plot plot = search.candidates.get(search.index);
                choices--;
                worked = true;
                ExpeditionSearch.Reason reason = unavailableReason(plot);
                // An available plot that cannot load yet because two loads are in flight leaves
                // index unchanged, so the same plot is checked again next tick, still using
                // budget.
                if (reason == ExpeditionSearch.Reason.NONE && loading >= 2) break;
                // index is advanced before loading starts, which is why cursor() subtracts one
                // while loading is set.
                search.index++;
                if (reason != ExpeditionSearch.Reason.NONE) {
                    search.reject(reason);
                    continue;
                }
                search.loading = plot;
                try {
                    // Plot coordinates times 2 plus 1 give the second chunk of the plot, and
                    // radius 1 covers the chunks around it: plot (3,-1) centres on chunk (7,-1)
                    // and loads chunks 6..8 by -2..0.
                    search.loaded = server.overworld().getChunkSource().addTicketAndLoadWithRadius(
                            TicketType.PLAYER_SPAWN, new ChunkPos(plot.x() * 2 + 1, plot.z() * 2 + 1), 1);
                    // Loads not done within 200 ticks are given up as LOADING.
                    search.loadDeadline = tick + 200;
                    loading++;
                } catch (RuntimeException error) {
                    search.reject(ExpeditionSearch.Reason.ERROR);
                    release(search);
                    org.slf4j.LoggerFactory.getLogger("elrirel").warn(
                            "Cannot load expedition structure candidate", error);
                }
            }
            // With nothing loading, start plus index equals the cursor, so the next batch is
            // chained under the same conditions as the deadline case: saved, candidates left, run
            // time left, player still qualifying.
            if (search.loaded == null && search.index == search.candidates.size()) {
                if (finish(search, ExpeditionSearch.dominant(search.rejected))
                        && search.start + search.index < search.total && tick < search.runDeadline
                        && canContinue(player, search))
                    startSearch(player, search.phase, search.anchor, search.runDeadline);
            } else if (worked) {
                // Move to the end of the queue so other searches get the next turn.
                pending.remove(search.player);
                pending.put(search.player, search);
            }
        }
    }

    /**
     * Player checks match those that make stage() LOCKED. The phase check then confirms that state
     * still expects this exact step with the same anchor, so a site placed elsewhere or a changed
     * home ends the search.
     */
    private boolean canContinue(ServerPlayer player, Pending search) {
        if (player == null || !LandService.authenticated(player) || !player.isAlive() || player.isSpectator()
                || player.hasDisconnected() || !player.level().dimension().equals(Level.OVERWORLD)
                || LandService.failed(server)) return false;
        LandState state = LandService.get(server).state();
        LandState.Expedition current = state.expedition(player.getUUID());
        if (search.phase == Phase.CAMP) return current != null && current.completed()
                && current.campPlot() == null && current.plot().equals(search.anchor);
        if (search.phase == Phase.MINE) return current != null && current.campCompleted()
                && current.minePlot() == null && current.campPlot().equals(search.anchor);
        if (search.phase == Phase.OBSERVATORY) return current != null && current.mineCompleted()
                && current.observatory() == null && current.minePlot().equals(search.anchor);
        LandState.Home home = state.home(player.getUUID());
        // TOWER searches need no expedition record yet and a delivered home on the anchor plot.
        return current == null && home != null && home.delivered() && home.plot().equals(search.anchor);
    }

    /**
     * Must use the same ticket type, centre chunk and radius as the request in tick(), or the
     * ticket would stay.
     */
    private void removeTicket(Plot plot) {
        if (plot == null) return;
        server.overworld().getChunkSource().removeTicketWithRadius(TicketType.PLAYER_SPAWN,
                new ChunkPos(plot.x() * 2 + 1, plot.z() * 2 + 1), 1);
    }

    /**
     * floor is set only on success, with reason NONE; otherwise floor is null and reason says why.
     */
    record Placement(BlockPos floor, ExpeditionSearch.Reason reason) {}
    /**
     * Tries up to nine centres and returns the first that passes. For each centre it samples
     * footprint columns, walks down to natural ground, and rejects on fluid, missing ground,
     * height limits or slope; the returned y is the highest ground sample.
     */
    static Placement structureFloor(ServerLevel level, Plot plot, Phase phase) {
        boolean tower = phase == Phase.TOWER;
        int radius = phase == Phase.OBSERVATORY ? ObservatoryStructure.RADIUS
                : tower ? SignalTowerStructure.RADIUS
                : phase == Phase.MINE ? IllustratedMineStructure.RADIUS
                : FieldCampStructure.RADIUS;
        // Camp and mine use height 7; height only matters for the check against the top of the
        // world.
        int height = phase == Phase.OBSERVATORY ? ObservatoryStructure.HEIGHT
                : tower ? SignalTowerStructure.HEIGHT : 7;
        int[] rejected = new int[ExpeditionSearch.Reason.values().length];
        // Try the plot centre first, then shifted centres inside the plot.
        for (int ox : new int[] { 16, 10, 22 })
            for (int oz : new int[] { 16, 10, 22 }) {
                int centerX = plot.x() * Plot.SIZE + ox, centerZ = plot.z() * Plot.SIZE + oz;
                // Observatory centres whose footprint does not fit the plot are skipped without
                // counting a rejection.
                if (phase == Phase.OBSERVATORY && !ObservatoryStructure.fits(plot, new BlockPos(
                        centerX, 64, centerZ))) continue;
                // A mine centre needs 12 blocks to the low edge and less than 20 to the high edge;
                // of 10, 16 and 22 only 16 passes, so the mine tests only the centre (16,16).
                if (phase == Phase.MINE && (ox < 12
                        || ox + 12 >= 32
                        || oz < 12
                        || oz + 12 >= 32)) continue;
                // Track the lowest and highest ground found among the sampled columns.
                int minimum = Integer.MAX_VALUE, maximum = Integer.MIN_VALUE;
                ExpeditionSearch.Reason reason = ExpeditionSearch.Reason.NONE;
                // The outer loop stops once a column fails; the break statements below only leave
                // the inner loop.
                for (int dx = -radius; dx <= radius && reason == ExpeditionSearch.Reason.NONE; dx++)
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Tower columns are sampled only where SignalTowerStructure.needsGround
                        // says so.
                        if (tower && !SignalTowerStructure.needsGround(dx, dz)) continue;
                        // Mine columns are limited to dx -11..-3 and dz -4..5 around the centre, a
                        // 9 by 10 area.
                        if (phase == Phase.MINE && (dx < -11
                                || dx > -3
                                || dz < -4
                                || dz > 5)) continue;
                        int x = centerX + dx, z = centerZ + dz;
                        // The heightmap value is the first free height above the top blocking
                        // block, so the block checked below is at y - 1.
                        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                        boolean ground = false;
                        // Walk down through trees until natural ground, fluid or another block is found.
                        for (int depth = 0; depth < 32 && y > level.getMinY(); depth++, y--) {
                            // Each step lowers y by one, so after a hit y is one above the block
                            // that stopped the walk.
                            BlockState floor = level.getBlockState(new BlockPos(x, y - 1, z));
                            // Any block with a fluid state, waterlogged ones included, rejects the
                            // centre as WATER.
                            if (!floor.getFluidState().isEmpty()) {
                                reason = ExpeditionSearch.Reason.WATER;
                                break;
                            }
                            // On natural ground y stays one above it, so the recorded height is
                            // the first free block over the ground.
                            if (floor.is(BlockTags.DIRT) || floor.is(Blocks.GRASS_BLOCK) || floor.is(Blocks.PODZOL)
                                    || floor.is(Blocks.MYCELIUM) || floor.is(Blocks.MOSS_BLOCK)
                                    || floor.is(BlockTags.BASE_STONE_OVERWORLD)
                                    || floor.is(Blocks.SAND) || floor.is(Blocks.GRAVEL)) {
                                ground = true;
                                break;
                            }
                            // Any other solid block, such as a player-placed one, ends the walk
                            // without ground.
                            if (!floor.is(BlockTags.LOGS) && !floor.is(BlockTags.LEAVES) && !floor.isAir()) break;
                        }
                        if (reason != ExpeditionSearch.Reason.NONE) break;
                        // Running out of 32 steps or reaching the world bottom also counts as
                        // GROUND.
                        if (!ground) {
                            reason = ExpeditionSearch.Reason.GROUND;
                            break;
                        }
                        minimum = Math.min(minimum, y);
                        maximum = Math.max(maximum, y);
                    }
                // Mines need 16 blocks above the world bottom, matching the check in createMine;
                // other structures need 4.
                int minimumFloor = level.getMinY() + (phase == Phase.MINE ? 16 : 4);
                if (reason == ExpeditionSearch.Reason.NONE && (maximum < minimumFloor
                        || maximum + height >= level.getMaxY())) reason = ExpeditionSearch.Reason.HEIGHT;
                // Slope tolerance is 3 blocks: ground samples at 70 and 73 pass, 70 and 74 give
                // SLOPE.
                if (reason == ExpeditionSearch.Reason.NONE && maximum - minimum > 3)
                    reason = ExpeditionSearch.Reason.SLOPE;
                // The floor sits at the highest sample, so lower columns end up below the
                // structure floor.
                if (reason == ExpeditionSearch.Reason.NONE)
                    return new Placement(new BlockPos(centerX, maximum, centerZ),
                            ExpeditionSearch.Reason.NONE);
                // Counted once per failing centre; the dominant count becomes the plot's rejection
                // reason.
                rejected[reason.ordinal()]++;
            }
        return new Placement(null, ExpeditionSearch.dominant(rejected));
    }

    /**
     * Public and validated independently of the search: overworld, no existing expedition, plot
     * available and structure fitting. The blocks are built before the record with the console
     * position is committed, with completed false.
     */
    public static LandState.Expedition createTower(ServerPlayer player, Plot plot, BlockPos floor) {
        ExpeditionService service = get(player.level().getServer());
        if (!player.level().dimension().equals(Level.OVERWORLD) || expedition(player) != null
                || !service.available(plot)
                || !SignalTowerStructure.fits(player.level().getServer().overworld(), plot, floor))
            throw new IllegalArgumentException("Cannot place expedition tower here");
        BlockPos console = buildTower(player.level().getServer().overworld(), player.getUUID(), plot, floor);
        LandState.Expedition created = new LandState.Expedition(plot, console.getX(), console.getY(),
                console.getZ(), false);
        LandService land = LandService.get(player.level().getServer());
        land.commit(land.state().withExpedition(player.getUUID(), created), null);
        return created;
    }

    /**
     * Requires a completed tower and no camp yet; the floor must leave 4 blocks below and the
     * structure height below the world top.
     */
    public static LandState.Expedition createCamp(ServerPlayer player, Plot plot, BlockPos floor) {
        ExpeditionService service = get(player.level().getServer());
        LandState.Expedition current = expedition(player);
        if (!player.level().dimension().equals(Level.OVERWORLD) || current == null || !current.completed()
                || current.campPlot() != null || !service.available(plot)
                || !FieldCampStructure.fits(plot, floor)
                || floor.getY() - 4 < player.level().getMinY()
                || floor.getY() + FieldCampStructure.HEIGHT >= player.level().getMaxY())
            throw new IllegalArgumentException("Cannot place expedition camp here");
        // The stored position is the cache block returned by the builder; seal positions are later
        // recomputed from it.
        BlockPos cache = buildCamp(player.level().getServer().overworld(), floor);
        LandState.Expedition created = current.withCamp(plot, cache.getX(), cache.getY(), cache.getZ());
        LandService land = LandService.get(player.level().getServer());
        land.commit(land.state().withExpedition(player.getUUID(), created), null);
        return created;
    }

    /**
     * The floor must lie inside the requested plot and at least 16 blocks above the world bottom,
     * the same limit structureFloor uses for mines.
     */
    public static LandState.Expedition createMine(ServerPlayer player, Plot plot, BlockPos floor) {
        ExpeditionService service = get(player.level().getServer());
        LandState.Expedition current = expedition(player);
        if (!player.level().dimension().equals(Level.OVERWORLD) || current == null || !current.campCompleted()
                || current.minePlot() != null || !service.available(plot)
                || !Plot.containing(floor.getX(), floor.getZ()).equals(plot)
                || !IllustratedMineStructure.fits(plot, floor)
                || floor.getY() < player.level().getMinY() + 12 + 4
                || floor.getY() + IllustratedMineStructure.HEIGHT >= player.level().getMaxY())
            throw new IllegalArgumentException("Cannot place expedition mine here");
        IllustratedMineStructure.build(player.level().getServer().overworld(), floor);
        LandState.Expedition created = current.withMine(plot, floor.getX(), floor.getY(), floor.getZ());
        LandService land = LandService.get(player.level().getServer());
        land.commit(land.state().withExpedition(player.getUUID(), created), null);
        return created;
    }

    /**
     * Requires a completed mine and no observatory, with 3 blocks of room below the floor.
     */
    public static LandState.Expedition createObservatory(ServerPlayer player, Plot plot, BlockPos floor) {
        ExpeditionService service = get(player.level().getServer());
        LandState.Expedition current = expedition(player);
        if (!player.level().dimension().equals(Level.OVERWORLD) || current == null || !current.mineCompleted()
                || current.observatory() != null || !service.available(plot)
                || !ObservatoryStructure.fits(plot, floor)
                || floor.getY() - 3 < player.level().getMinY()
                || floor.getY() + ObservatoryStructure.HEIGHT >= player.level().getMaxY())
            throw new IllegalArgumentException("Cannot place observatory here");
        ObservatoryStructure.build(player.level().getServer().overworld(), floor);
        // lenses starts at 0, so all three lenses begin at bearing 0, and completed starts false.
        LandState.Expedition created = current.withObservatory(new LandState.Observatory(plot,
                floor.getX(), floor.getY(), floor.getZ(), 0, false));
        LandService land = LandService.get(player.level().getServer());
        land.commit(land.state().withExpedition(player.getUUID(), created), null);
        return created;
    }

    /**
     * Each lens has a two-bit bearing in lenses, compared with the 3-symbol answer for the plot:
     * lenses 0b100111 gives bearings 3, 1, 2, so answer [3,0,2] scores 2.
     */
    public static int observatoryProgress(UUID owner, LandState.Observatory site) {
        int[] answer = answer(owner, site.plot(), 3);
        int correct = 0;
        // Each lens bearing is stored in two bits of the lenses mask.
        for (int i = 0; i < 3; i++)
            if ((site.lenses() >> i * 2 & 3) == answer[i]) correct++;
        return correct;
    }

    /**
     * Invalid players or targets out of reach are ignored silently. The notes print the target
     * bearings, lens blocks turn one step per use, and the archive pays out once all three lenses
     * match.
     */
    private static void interactObservatory(ServerPlayer player, BlockPos pos) {
        if (!LandService.authenticated(player) || !player.isAlive() || player.isSpectator()
                || player.hasDisconnected() || !player.level().dimension().equals(Level.OVERWORLD)
                || !player.isWithinBlockInteractionRange(pos, 0)) return;
        LandState.Expedition current = expedition(player);
        LandState.Observatory site = current == null ? null : current.observatory();
        if (site == null) {
            player.sendOverlayMessage(Component.literal("Это не ваша экспедиция."));
            return;
        }
        BlockPos floor = new BlockPos(site.x(), site.y(), site.z());
        // Bearing values 0..3 index this list, as do answer values.
        List<String> directions = List.of("север", "восток", "юг", "запад");
        List<String> names = List.of("Аметистовая", "Медная", "Морская");
        if (pos.equals(ObservatoryStructure.notes(floor))) {
            // Same seed and length as observatoryProgress, so the printed bearings are exactly
            // what scoring expects.
            int[] answer = answer(player.getUUID(), site.plot(), 3);
            player.sendSystemMessage(Component.literal("Журнал смотрителя · настройка линз:"));
            for (int i = 0; i < 3; i++)
                player.sendSystemMessage(Component.literal(names.get(i) + " → " + directions.get(answer[i])));
            player.sendOverlayMessage(Component.literal(
                    "Поверните линзы правой кнопкой мыши, затем откройте архив."));
            return;
        }
        BlockPos[] lenses = ObservatoryStructure.lenses(floor);
        // Position in the lens array picks the two-bit field: index 1 uses bits 2 and 3.
        int index = Arrays.asList(lenses).indexOf(pos);
        if (index >= 0 && player.level().getBlockState(pos).is(ExpeditionBlocks.OBSERVATORY_LENS)) {
            if (site.completed()) {
                player.sendOverlayMessage(Component.literal("Установка уже настроена."));
                return;
            }
            // Turning advances the bearing by one and wraps: bearing 3 becomes 0.
            int bearing = ((site.lenses() >> index * 2 & 3) + 1) % 4;
            // Clears the lens's two bits, then sets the new bearing: index 1 with bearing 2 on
            // mask 0 gives 0b1000.
            LandState.Observatory updated = site.withLenses(site.lenses() & ~(3 << index * 2)
                    | bearing << index * 2);
            LandService land = LandService.get(player.level().getServer());
            // The committed mask decides progress; the block's BEARING property is set to match it
            // afterwards.
            land.commit(land.state().withExpedition(player.getUUID(),
                    current.withObservatory(updated)), null);
            player.level().setBlock(pos, ExpeditionBlocks.OBSERVATORY_LENS.defaultBlockState()
                    .setValue(ObservatoryLensBlock.BEARING, bearing), Block.UPDATE_ALL);
            player.sendOverlayMessage(Component.literal(names.get(index)
                    + " линза → " + directions.get(bearing) + " · настроено "
                    + observatoryProgress(player.getUUID(), updated) + "/3"));
            return;
        }
        // A lens position whose block is no longer a lens falls through here and gets the
        // not-yours message.
        if (!pos.equals(ObservatoryStructure.archive(floor))) {
            player.sendOverlayMessage(Component.literal("Это не ваша экспедиция."));
            return;
        }
        if (site.completed()) {
            player.sendOverlayMessage(Component.literal("Архив уже получен."));
            return;
        }
        // The archive stays closed until all three lenses match.
        if (observatoryProgress(player.getUUID(), site) != 3) {
            player.sendOverlayMessage(Component.literal("Архив закрыт · настройте три линзы по журналу смотрителя."));
            return;
        }
        List<ItemStack> rewards = ExpeditionRewards.stacks(ExpeditionCatalog.OBSERVATORY);
        // The whole list is checked first so rewards are given all or nothing.
        if (!fits(player.getInventory(), rewards)) {
            player.sendOverlayMessage(Component.literal("Освободите место для находок."));
            return;
        }
        for (ItemStack reward : rewards) insert(player.getInventory(), reward.copy());
        LandService land = LandService.get(player.level().getServer());
        // Completion commits pass the player as the second argument, while progress-only commits
        // pass null.
        land.commit(land.state().withExpedition(player.getUUID(),
                current.withObservatory(site.complete())), player);
        WalletService.awardCompletedExpeditions(player);
        // Pushes the changed inventory to the client after direct slot edits.
        player.inventoryMenu.sendAllDataToRemote();
        player.sendSystemMessage(Component.literal(
                "Обсерватория восстановлена. Архив и подзорная труба смотрителя — ваши."));
        sync(player);
    }

    /**
     * The answer has SYMBOLS entries, one per clue row, and a length-3 code is the first three of
     * them. Leaves get PERSISTENT set so they do not decay.
     */
    private static BlockPos buildTower(ServerLevel level, UUID owner, Plot plot, BlockPos floor) {
        BlockPos console = SignalTowerStructure.build(level, floor);
        int[] answer = answer(owner, plot, SYMBOLS);
        BlockPos[] clues = SignalTowerStructure.clues(floor);
        for (int row = 0; row < clues.length; row++) {
            BlockState clue = CLUES.get(answer[row]).defaultBlockState();
            if (clue.hasProperty(LeavesBlock.PERSISTENT))
                clue = clue.setValue(LeavesBlock.PERSISTENT, true);
            level.setBlock(clues[row], clue, Block.UPDATE_CLIENTS);
        }
        return console;
    }

    /**
     * Each seal gets a mossy cobblestone column from the floor height up to the block under it,
     * then the seal and a slab on top; a seal at or below the floor gets no column.
     */
    private static BlockPos buildCamp(ServerLevel level, BlockPos floor) {
        BlockPos cache = FieldCampStructure.build(level, floor);
        BlockPos[] seals = sealPositions(cache);
        for (int index = 0; index < seals.length; index++) {
            BlockPos seal = seals[index];
            for (int y = floor.getY(); y < seal.getY(); y++)
                level.setBlock(new BlockPos(seal.getX(), y, seal.getZ()), Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(seal, ExpeditionBlocks.TRAIL_SEAL.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(seal.above(), Blocks.MOSSY_STONE_BRICK_SLAB.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        return cache;
    }

    /**
     * Array index is the seal's trailMask bit (1, 2, 4). Positions are recomputed from the stored
     * cache coordinate, so changing these offsets leaves existing camps' seals unrecognised.
     */
    private static BlockPos[] sealPositions(BlockPos cache) {
        return new BlockPos[] { cache.offset(-4, 0, -4), cache.offset(4, 1, -3),
                cache.offset(-3, 2, 4) };
    }

    // Deterministic shuffle of the four symbols, seeded by owner and plot.
    private static int[] answer(UUID owner, Plot plot, int length) {
        // Allowed lengths are 3 and 4 only.
        if (length < 3 || length > SYMBOLS) throw new IllegalArgumentException("Invalid expedition code length");
        // Plot x goes to the high 32 bits and z to the low 32; the unsigned conversion keeps a
        // negative z from sign-extending over the x bits.
        long seed = owner.getMostSignificantBits() ^ owner.getLeastSignificantBits()
                ^ ((long) plot.x() << 32) ^ Integer.toUnsignedLong(plot.z());
        SplittableRandom random = new SplittableRandom(seed);
        int[] values = { 0, 1, 2, 3 };
        // Fisher–Yates shuffle of all four values, so entries are distinct.
        for (int i = values.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int temporary = values[i];
            values[i] = values[j];
            values[j] = temporary;
        }
        // Takes a prefix of the permutation, so for the same owner and plot the length-3 code
        // equals the first three entries of the length-4 code.
        return Arrays.copyOf(values, length);
    }

    /**
     * Handled in order: observatory, secret cache, mine, tower console. Only trail seals and field
     * caches reach the camp check below.
     */
    public static void interact(ServerPlayer player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        if (state.is(ExpeditionBlocks.OBSERVATORY_LENS)
                || state.is(ExpeditionBlocks.OBSERVATORY_NOTES)
                || state.is(ExpeditionBlocks.OBSERVATORY_ARCHIVE)) {
            interactObservatory(player, pos);
            return;
        }
        if (state.is(ExpeditionBlocks.SECRET_CACHE)) {
            openSecret(player, pos);
            return;
        }
        if (state.is(ExpeditionBlocks.MINE_PUMP) || state.is(ExpeditionBlocks.MINE_CACHE)
                || state.is(ExpeditionBlocks.MINE_PARTS) || state.is(ExpeditionBlocks.MINE_BONUS)) {
            interactMine(player, pos);
            return;
        }
        if (state.is(ExpeditionBlocks.SIGNAL_CONSOLE) || state.is(ExpeditionBlocks.TOWER_TERMINAL)) {
            open(player, pos);
            return;
        }
        LandState.Expedition current = expedition(player);
        // Camp blocks are accepted only at the player's own recorded positions.
        if (!validCamp(player, current, pos)) {
            player.sendOverlayMessage(Component.literal("Это не ваша цель · проверьте экспедицию в терминале"));
            return;
        }
        if (state.is(ExpeditionBlocks.TRAIL_SEAL)) {
            activateSeal(player, current, pos);
        } else if (state.is(ExpeditionBlocks.FIELD_CACHE)) {
            // Every cache use tries to place the camp's secret block, even after completion;
            // placeSecretIfEmpty does nothing once that spot is filled.
            placeSecretIfEmpty(player.level().getServer().overworld(), FieldCampStructure.secret(pos));
            openCache(player, current);
        }
    }

    /**
     * Needs a camp plot on a completed tower, a valid player in reach, and pos either at the cache
     * holding a FIELD_CACHE or at a seal position holding a TRAIL_SEAL.
     */
    private static boolean validCamp(ServerPlayer player, LandState.Expedition current, BlockPos pos) {
        if (current == null || current.campPlot() == null || !current.completed() || !LandService.authenticated(player)
                || !player.isAlive() || !player.level().dimension().equals(Level.OVERWORLD)
                || !player.isWithinBlockInteractionRange(pos, 0)) return false;
        BlockPos cache = new BlockPos(current.cacheX(), current.cacheY(), current.cacheZ());
        if (pos.equals(cache)) return player.level().getBlockState(pos).is(ExpeditionBlocks.FIELD_CACHE);
        return Arrays.asList(sealPositions(cache)).contains(pos) && player.level().getBlockState(pos).is(ExpeditionBlocks.TRAIL_SEAL);
    }

    /**
     * Sets one trailMask bit per seal: mask 0b001 plus seal index 2 gives 0b101, reported as 2/3,
     * and 7 means all three.
     */
    private static void activateSeal(ServerPlayer player, LandState.Expedition current, BlockPos pos) {
        BlockPos[] seals = sealPositions(new BlockPos(current.cacheX(), current.cacheY(), current.cacheZ()));
        int index = Arrays.asList(seals).indexOf(pos);
        // validCamp already matched pos against these positions, so this throws only for calls
        // that skipped that check.
        if (index < 0) throw new IllegalArgumentException("Unknown expedition seal");
        int bit = 1 << index;
        if ((current.trailMask() & bit) != 0) {
            player.sendOverlayMessage(Component.literal("Знак уже найден · " + Integer.bitCount(current.trailMask()) + "/3"));
            return;
        }
        int mask = current.trailMask() | bit;
        // Progress commits keep campCompleted false; only openCache sets it.
        LandState.Expedition updated = current.withCampProgress(mask, false);
        LandService land = LandService.get(player.level().getServer());
        land.commit(land.state().withExpedition(player.getUUID(), updated), null);
        player.sendOverlayMessage(Component.literal(mask == 7
                ? "Все знаки найдены · откройте тайник"
                : "Знак найден · " + Integer.bitCount(mask) + "/3"));
    }

    /**
     * Pays out once, only when all three seal bits are set and the rewards fit.
     */
    private static void openCache(ServerPlayer player, LandState.Expedition current) {
        if (current.campCompleted()) {
            player.sendOverlayMessage(Component.literal("Полевой тайник уже собран."));
            return;
        }
        if (current.trailMask() != 7) {
            // Remaining seals are 3 minus the set bits: mask 0b010 shows 2.
            player.sendOverlayMessage(Component.literal("Тайник закрыт · осталось знаков: " + (3 - Integer.bitCount(current.trailMask()))));
            return;
        }
        List<ItemStack> rewards = campRewards();
        if (!fits(player.getInventory(), rewards)) {
            player.sendOverlayMessage(Component.literal("Освободите четыре места для содержимого тайника."));
            return;
        }
        for (ItemStack reward : rewards) insert(player.getInventory(), reward.copy());
        LandState.Expedition completed = current.withCampProgress(7, true);
        LandService land = LandService.get(player.level().getServer());
        land.commit(land.state().withExpedition(player.getUUID(), completed), player);
        WalletService.awardCompletedExpeditions(player);
        player.inventoryMenu.sendAllDataToRemote();
        player.sendSystemMessage(Component.literal("Экспедиция завершена. Полевой тайник и компас разведчика — ваши."));
        sync(player);
    }

    /**
     * Layout 1 uses the illustrated positions, with parts and gated pumps; any other layout uses
     * the flooded positions, where parts never match and pumps have no gating.
     */
    private static void interactMine(ServerPlayer player, BlockPos pos) {
        LandState.Expedition current = expedition(player);
        if (current == null || current.minePlot() == null || !LandService.authenticated(player) || !player.isAlive()
                || player.isSpectator() || player.hasDisconnected()
                || !player.level().dimension().equals(Level.OVERWORLD)
                || !player.isWithinBlockInteractionRange(pos, 0)) {
            player.sendOverlayMessage(Component.literal("Это не ваша экспедиция."));
            return;
        }
        BlockPos floor = new BlockPos(current.mineX(), current.mineY(), current.mineZ());
        BlockState state = player.level().getBlockState(pos);
        // The mine floor and layout both come from the stored record, so every position below is
        // derived from it.
        boolean illustrated = current.mineLayout() == 1;
        if (state.is(ExpeditionBlocks.MINE_PARTS)) {
            int index = illustrated ? Arrays.asList(IllustratedMineStructure.parts(floor)).indexOf(pos) : -1;
            if (index < 0) {
                player.sendOverlayMessage(Component.literal("Это не ваша экспедиция."));
                return;
            }
            // Part 0 is free to take; the other parts need pump 0 running.
            if (index > 0 && (current.pumpMask() & 1) == 0) {
                player.sendOverlayMessage(Component.literal("Сначала восстановите первый насос."));
                return;
            }
            int bit = 1 << index;
            if ((current.mineParts() & bit) != 0) {
                player.sendOverlayMessage(Component.literal("Деталь уже у вас."));
                return;
            }
            LandService land = LandService.get(player.level().getServer());
            // Part bits accumulate while secretMask is carried over unchanged.
            LandState.Expedition updated = current.withDiscoveries(current.secretMask(), current.mineParts() | bit);
            land.commit(land.state().withExpedition(player.getUUID(), updated), null);
            // All three parts give mineParts 7; any other partial set after the first part gets
            // the one-remaining message.
            player.sendOverlayMessage(Component.literal(index == 0
                    ? "Привод найден · вернитесь к первому насосу"
                    : updated.mineParts() == 7
                    ? "Детали собраны · восстановите второй насос"
                    : "Деталь найдена · осталась ещё одна"));
            return;
        }
        if (state.is(ExpeditionBlocks.MINE_PUMP)) {
            BlockPos[] pumps = illustrated ? IllustratedMineStructure.pumps(floor) : FloodedMineStructure.pumps(floor);
            int index = Arrays.asList(pumps).indexOf(pos);
            if (index < 0) {
                player.sendOverlayMessage(Component.literal("Это не ваша экспедиция."));
                return;
            }
            // A pump already in the mask has its ACTIVE state and drain reapplied with the current
            // mask.
            if ((current.pumpMask() & (1 << index)) != 0) {
                if (!state.getValue(MinePumpBlock.ACTIVE))
                    player.level().setBlock(pos, state.setValue(MinePumpBlock.ACTIVE, true), Block.UPDATE_ALL);
                drainMine(player, current, floor, current.pumpMask());
                player.sendOverlayMessage(Component.literal("Насос уже включён."));
                return;
            }
            // Illustrated pump 0 needs part 0; pump 1 needs exactly pump 0 on (mask 1) and all
            // three parts (7).
            if (illustrated && (index == 0 && (current.mineParts() & 1) == 0
                    || index == 1 && (current.pumpMask() != 1 || current.mineParts() != 7))) {
                player.sendOverlayMessage(Component.literal(index == 0
                        ? "Не хватает привода · осмотрите старую мастерскую"
                        : "Нужны две детали · осмотрите боковую выработку и верхнюю галерею"));
                return;
            }
            // Both pumps on gives mask 3: flooded mask 0 plus pump 1 gives 2, the "find the
            // second" case.
            int mask = current.pumpMask() | (1 << index);
            LandService land = LandService.get(player.level().getServer());
            land.commit(land.state().withExpedition(player.getUUID(),
                            current.withMineProgress(mask, false, current.sideFound())), null);
            player.level().setBlock(pos, state.setValue(MinePumpBlock.ACTIVE, true), Block.UPDATE_ALL);
            // The illustrated layout drains per mask step, while the flooded layout drains only at
            // mask 3.
            drainMine(player, current, floor, mask);
            player.sendOverlayMessage(Component.literal(mask == 3
                    ? "Вода ушла · проход открыт"
                    : illustrated ? "Первый шлюз открыт · найдите две детали для второго насоса"
                    : "Насос включён · найдите второй"));
            return;
        }
        // The cache must be at the layout's exact cache position and needs both pumps on; it pays
        // out once.
        if (state.is(ExpeditionBlocks.MINE_CACHE) && pos.equals(illustrated
                ? IllustratedMineStructure.cache(floor) : FloodedMineStructure.cache(floor))) {
            if (current.mineCompleted()) {
                player.sendOverlayMessage(Component.literal("Кладовая уже пуста."));
                return;
            }
            if (current.pumpMask() != 3) {
                player.sendOverlayMessage(Component.literal("Сначала осушите проход."));
                return;
            }
            List<ItemStack> rewards = ExpeditionRewards.stacks(ExpeditionCatalog.MINE);
            if (!fits(player.getInventory(), rewards)) {
                player.sendOverlayMessage(Component.literal("Освободите место для находки."));
                return;
            }
            for (ItemStack reward : rewards) insert(player.getInventory(), reward.copy());
            LandService land = LandService.get(player.level().getServer());
            land.commit(land.state().withExpedition(player.getUUID(),
                    current.withMineProgress(3, true, current.sideFound())), player);
            WalletService.awardCompletedExpeditions(player);
            player.inventoryMenu.sendAllDataToRemote();
            player.sendSystemMessage(Component.literal(
                    "Штольня исследована. Припасы и фонарь — ваши."));
            sync(player);
            return;
        }
        // The bonus box is independent of completion, tracked by sideFound, and also needs both
        // pumps on.
        if (state.is(ExpeditionBlocks.MINE_BONUS) && pos.equals(illustrated
                ? IllustratedMineStructure.bonus(floor) : FloodedMineStructure.bonus(floor))) {
            if (current.sideFound()) {
                player.sendOverlayMessage(Component.literal("Шкатулка уже пуста."));
                return;
            }
            if (current.pumpMask() != 3) {
                player.sendOverlayMessage(Component.literal("Сначала осушите проход."));
                return;
            }
            List<ItemStack> bonus = List.of(new ItemStack(Items.EMERALD, 2), new ItemStack(Items.GLOW_BERRIES, 6));
            if (!fits(player.getInventory(), bonus)) {
                player.sendOverlayMessage(Component.literal("Освободите место для находки."));
                return;
            }
            for (ItemStack reward : bonus) insert(player.getInventory(), reward.copy());
            LandService land = LandService.get(player.level().getServer());
            land.commit(land.state().withExpedition(player.getUUID(),
                    current.withMineProgress(3, current.mineCompleted(), true)), player);
            player.inventoryMenu.sendAllDataToRemote();
            player.sendOverlayMessage(Component.literal("Найдена старая шкатулка."));
            return;
        }
        // Mine blocks at positions outside this player's layout end here.
        player.sendOverlayMessage(Component.literal("Это не ваша экспедиция."));
    }

    /**
     * Flooded mines skip draining until both pumps are on.
     */
    private static void drainMine(ServerPlayer player, LandState.Expedition current, BlockPos floor, int mask) {
        if (current.mineLayout() == 1)
            IllustratedMineStructure.drain(player.level().getServer().overworld(), floor, mask);
        else if (mask == 3)
            FloodedMineStructure.drain(player.level().getServer().overworld(), floor);
    }

    /**
     * The tower secret is three blocks toward negative x from the console.
     */
    public static BlockPos towerSecret(BlockPos console) {
        return console.offset(-3, 0, 0);
    }

    /**
     * Places the secret block only in a loaded chunk, on air, over a block with a solid render
     * shape; otherwise nothing happens until the next attempt.
     */
    private static void placeSecretIfEmpty(ServerLevel level, BlockPos pos) {
        if (level.hasChunkAt(pos) && level.getBlockState(pos).isAir()
                && level.getBlockState(pos.below()).isSolidRender())
            level.setBlock(pos, ExpeditionBlocks.SECRET_CACHE.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Bit 1 is the tower secret and bit 2 the camp secret in secretMask; each pays out once when
     * the rewards fit.
     */
    private static void openSecret(ServerPlayer player, BlockPos pos) {
        LandState.Expedition current = expedition(player);
        if (current == null || !LandService.authenticated(player) || !player.isAlive() || player.isSpectator()
                || player.hasDisconnected() || !player.level().dimension().equals(Level.OVERWORLD)
                || !player.isWithinBlockInteractionRange(pos, 0)) return;
        // The camp secret position is only considered once a camp plot is recorded.
        int bit = pos.equals(towerSecret(new BlockPos(current.consoleX(), current.consoleY(), current.consoleZ()))) ? 1
                : current.campPlot() != null && pos.equals(FieldCampStructure.secret(new BlockPos(
                current.cacheX(), current.cacheY(), current.cacheZ()))) ? 2 : 0;
        if (bit == 0) {
            player.sendOverlayMessage(Component.literal("Это не ваша экспедиция."));
            return;
        }
        if ((current.secretMask() & bit) != 0) {
            player.sendOverlayMessage(Component.literal("Тайник уже пуст."));
            return;
        }
        List<ItemStack> rewards = bit == 1
                ? List.of(new ItemStack(Items.EMERALD, 1), new ItemStack(Items.GOLDEN_CARROT, 4))
                : List.of(new ItemStack(Items.EMERALD, 2), new ItemStack(Items.GOLD_INGOT, 4));
        if (!fits(player.getInventory(), rewards)) {
            player.sendOverlayMessage(Component.literal("Освободите место для находки."));
            return;
        }
        for (ItemStack reward : rewards) insert(player.getInventory(), reward.copy());
        LandService land = LandService.get(player.level().getServer());
        land.commit(land.state().withExpedition(player.getUUID(),
                current.withDiscoveries(current.secretMask() | bit, current.mineParts())), player);
        player.inventoryMenu.sendAllDataToRemote();
        player.sendOverlayMessage(Component.literal("Секретный тайник найден!"));
    }

    /**
     * The headroom is repaired on every opening; only TOWER_TERMINAL consoles also try to place
     * the tower secret.
     */
    public static void open(ServerPlayer player, BlockPos console) {
        if (!valid(player, console)) {
            player.sendOverlayMessage(Component.literal("Эта башня не относится к вашей экспедиции."));
            return;
        }
        SignalTowerStructure.repairHeadroom(player.level().getServer().overworld(), console);
        if (player.level().getBlockState(console).is(ExpeditionBlocks.TOWER_TERMINAL))
            placeSecretIfEmpty(player.level().getServer().overworld(), towerSecret(console));
        // The menu is bound to this console position, which solve checks again through valid.
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, owner) -> new ExpeditionMenu(id, inventory, player, console),
                Component.literal("SECTOLCRAFT · Сигнальная башня")));
    }

    /**
     * The block must be a console in reach at exactly the player's recorded console coordinates.
     */
    static boolean valid(ServerPlayer player, BlockPos console) {
        if (console == null || !LandService.authenticated(player) || !player.isAlive()
                || !player.level().dimension().equals(Level.OVERWORLD)
                || !player.isWithinBlockInteractionRange(console, 0) || !isConsole(player.level().getBlockState(console)))
            return false;
        LandState.Expedition current = expedition(player);
        return current != null && current.consoleX() == console.getX() && current.consoleY() == console.getY()
                && current.consoleZ() == console.getZ();
    }

    /**
     * Revalidates the session, so a console broken or left after opening throws. A selected array
     * of the wrong length or null never equals the answer and counts as WRONG.
     */
    static ExpeditionMenu.Feedback solve(ServerPlayer player, BlockPos console, int[] selected) {
        if (!valid(player, console)) throw new IllegalArgumentException("Invalid expedition session");
        LandService land = LandService.get(player.level().getServer());
        LandState.Expedition current = land.state().expedition(player.getUUID());
        if (current.completed()) return ExpeditionMenu.Feedback.COMPLETED;
        // Code length follows the console block: 4 for TOWER_TERMINAL, 3 otherwise, and the answer
        // is the matching prefix.
        if (!Arrays.equals(answer(player.getUUID(), current.plot(), codeLength(player, console)), selected))
            return ExpeditionMenu.Feedback.WRONG;
        List<ItemStack> rewards = rewards();
        if (!fits(player.getInventory(), rewards)) return ExpeditionMenu.Feedback.FULL;
        for (ItemStack reward : rewards) insert(player.getInventory(), reward.copy());
        LandState.Expedition completed = current.withTowerComplete();
        land.commit(land.state().withExpedition(player.getUUID(), completed), player);
        WalletService.awardCompletedExpeditions(player);
        player.inventoryMenu.sendAllDataToRemote();
        player.sendSystemMessage(Component.literal(
                "Сигнал зажжён. Награда у вас; продолжение доступно в терминале."));
        sync(player);
        return ExpeditionMenu.Feedback.COMPLETED;
    }

    static List<ItemStack> rewards() {
        return ExpeditionRewards.stacks(ExpeditionCatalog.TOWER);
    }

    static List<ItemStack> campRewards() {
        return ExpeditionRewards.stacks(ExpeditionCatalog.CAMP);
    }

    // Simulates insertion into a copy of the 36 main inventory slots.
    private static boolean fits(Inventory inventory, List<ItemStack> rewards) {
        // Each slot is copied so the simulation never changes real stacks.
        ArrayList<ItemStack> copy = new ArrayList<>(Inventory.INVENTORY_SIZE);
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) copy.add(inventory.getItem(slot).copy());
        // Rewards are placed one after another, so space taken by one cannot be reused by the
        // next; the first reward that does not fit stops the check.
        for (ItemStack reward : rewards) if (!insert(copy, reward.copy())) return false;
        return true;
    }

    private static boolean insert(Inventory inventory, ItemStack stack) {
        // List view over the live slots: get returns the inventory's own stack, so topping up in
        // insert changes the inventory directly, and set writes through setItem.
        List<ItemStack> slots = new AbstractList<>() {
            @Override public ItemStack get(int index) { return inventory.getItem(index); }
            @Override public ItemStack set(int index, ItemStack value) {
                ItemStack old = get(index);
                inventory.setItem(index, value);
                return old;
            }
            @Override public int size() { return Inventory.INVENTORY_SIZE; }
        };
        return insert(slots, stack);
    }

    /**
     * First tops up matching stacks to their max size, then puts the remainder into the first
     * empty slot: 6 emeralds onto a slot of 60 adds 4 there and places 2 in an empty slot. The
     * passed stack is consumed, which is why callers pass copies.
     */
    private static boolean insert(List<ItemStack> slots, ItemStack stack) {
        for (ItemStack existing : slots) if (!existing.isEmpty()
                && ItemStack.isSameItemSameComponents(existing, stack)) {
            int amount = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
            existing.grow(amount);
            stack.shrink(amount);
        }
        for (int slot = 0; slot < slots.size() && !stack.isEmpty(); slot++)
            if (slots.get(slot).isEmpty()) {
                slots.set(slot, stack.copy());
                stack.setCount(0);
            }
        // True only when the whole count found room.
        return stack.isEmpty();
    }

    /**
     * Messages follow the furthest step reached. Only an unfinished tower or camp gets
     * coordinates, distance and direction to its console or cache.
     */
    private static void tell(ServerPlayer player, LandState.Expedition expedition) {
        if (expedition.observatory() != null) {
            player.sendSystemMessage(Component.literal(expedition.observatory().completed()
                    ? "Архив обсерватории исследован."
                    : "Обсерватория отмечена на карте. Найдите журнал смотрителя и настройте три линзы."));
            return;
        }
        if (expedition.mineCompleted()) {
            player.sendSystemMessage(Component.literal(
                    "Затопленная штольня исследована."));
            return;
        }
        if (expedition.minePlot() != null) {
            player.sendSystemMessage(Component.literal(
                    "Затопленная штольня отмечена на большой карте."));
            player.sendSystemMessage(Component.literal(
                    "Спуститесь по лестнице, восстановите насосы и откройте кладовую."));
            return;
        } else if (expedition.campCompleted()) {
            player.sendSystemMessage(Component.literal("В терминале доступна новая экспедиция."));
            return;
        } else if (expedition.completed() && expedition.campPlot() == null) {
            player.sendSystemMessage(Component.literal(
                    "Сигнал башни указывает продолжение. Вернитесь к терминалу."));
            return;
        }
        boolean camp = expedition.completed();
        int x = camp ? expedition.cacheX() : expedition.consoleX();
        int z = camp ? expedition.cacheZ() : expedition.consoleZ();
        // Direction follows the larger axis, with +x east and +z south: dx 30, dz -40 gives north,
        // distance 50.
        int dx = x - player.getBlockX(), dz = z - player.getBlockZ();
        int distance = (int) Math.round(Math.hypot(dx, dz));
        String direction = Math.abs(dx) >= Math.abs(dz)
                ? dx >= 0 ? "на восток" : "на запад"
                : dz >= 0 ? "на юг" : "на север";
        player.sendSystemMessage(Component.literal((camp ? "Полевой лагерь" : "Сигнальная башня") + ": X "
                + x + ", Z " + z + " · примерно " + distance + " блоков " + direction + ". Цель отмечена на большой карте."));
        player.sendSystemMessage(Component.literal(camp
                ? "Найдите в лагере три медных знака, активируйте их и откройте центральный тайник."
                : "Найдите четыре цветных знака на ярусах башни и введите их в терминал снизу вверх."));
    }

    private static boolean isConsole(BlockState state) {
        return state.is(ExpeditionBlocks.SIGNAL_CONSOLE) || state.is(ExpeditionBlocks.TOWER_TERMINAL);
    }

    static int codeLength(ServerPlayer player, BlockPos console) {
        return player.level().getBlockState(console).is(ExpeditionBlocks.TOWER_TERMINAL) ? 4 : 3;
    }

    /**
     * Sends nothing when the client has not registered the payload channel. Target kinds: 4
     * observatory, 3 mine, 2 camp cache, 1 tower console; a completed tower without a camp, a
     * finished camp without a mine, or a finished mine without an observatory get the inactive
     * payload.
     */
    public static void sync(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, ExpeditionTargetPayload.TYPE)) return;
        LandState.Expedition current = expedition(player);
        LandState.Observatory observatory = current == null ? null : current.observatory();
        ExpeditionTargetPayload payload = observatory != null && !observatory.completed()
                ? new ExpeditionTargetPayload(true, 4, observatory.x(), observatory.z())
                : current != null && !current.mineCompleted()
                        && (!current.completed() || current.campPlot() != null)
                ? current.minePlot() != null
                ? new ExpeditionTargetPayload(true, 3, current.mineX(), current.mineZ())
                : current.campCompleted() ? new ExpeditionTargetPayload(false, 0, 0, 0)
                : current.completed()
                ? new ExpeditionTargetPayload(true, 2, current.cacheX(), current.cacheZ())
                : new ExpeditionTargetPayload(true, 1, current.consoleX(), current.consoleZ())
                        : new ExpeditionTargetPayload(false, 0, 0, 0);
        ServerPlayNetworking.send(player, payload);
    }

    /**
     * Forgetting the announcement means the hint is checked again on the next login; a running
     * search is stored as INTERRUPTED.
     */
    private void disconnect(UUID player) {
        announced.remove(player);
        Pending search = pending.get(player);
        if (search != null) finish(search, ExpeditionSearch.Reason.INTERRUPTED);
    }

    /**
     * Finishing each search first stores its cursor and removes chunk tickets before the maps are
     * emptied.
     */
    private void clear() {
        for (Pending search : List.copyOf(pending.values()))
            finish(search, ExpeditionSearch.Reason.INTERRUPTED);
        pending.clear();
        announced.clear();
        saveErrors.clear();
    }

    /**
     * Throws on any call; instances are made only by the constructor that takes a server.
     */
    private ExpeditionService() {
        throw new AssertionError();
    }
}
