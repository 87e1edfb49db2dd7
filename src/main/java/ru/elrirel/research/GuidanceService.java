/*
 * Works out which guidance hint a player should see, from the player's entity tags and the saved
 * land state. The public current(player) first checks that the player is eligible and in the
 * overworld. It then clears a chosen goal that is already finished and passes plain values to the
 * package-level overload, which makes the actual decision. Until the terminal-opened tag exists, a
 * starter tutorial chain is shown; after that, the player's chosen goal or an automatic fallback
 * is shown, with active research progress attached. The goal choice is stored as at most one
 * per-goal tag, and initialize must run once so these tags are carried onto the replacement player
 * entity.
 */
package ru.elrirel.research;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import ru.elrirel.expedition.ExpeditionService;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.network.GuidancePayload;
import ru.elrirel.terminal.SupplyOrders;

public final class GuidanceService {
    public static final String TERMINAL_OPENED_TAG = "elrirel.tutorial.terminal_opened";
    public static final String FORGE_OPENED_TAG = "elrirel.tutorial.forge_opened";
    public static final String VISE_CONNECTED_TAG = "elrirel.tutorial.vise_connected";
    public static final String DRAFTING_BOARD_CONNECTED_TAG = "elrirel.tutorial.drafting_board_connected";
    /**
     * Prefix for goal tags; tag() appends the lower-cased enum name, so TOWER becomes
     * "elrirel.guidance.tower".
     */
    private static final String GOAL_TAG = "elrirel.guidance.";

    private GuidanceService() {
    }

    /**
     * The alive flag is ignored, so quest-done tags, the four tutorial markers and the goal tag
     * are copied whenever the server replaces the player entity, whether after death or not.
     */
    public static void initialize() {
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            for (QuestJournal.Quest quest : QuestJournal.ALL) {
                if (oldPlayer.entityTags().contains("elrirel.quest.done." + quest.id())) {
                    newPlayer.addTag("elrirel.quest.done." + quest.id());
                }
            }
            if (oldPlayer.entityTags().contains(TERMINAL_OPENED_TAG)) newPlayer.addTag(TERMINAL_OPENED_TAG);
            for (String marker : List.of(FORGE_OPENED_TAG, VISE_CONNECTED_TAG, DRAFTING_BOARD_CONNECTED_TAG)) {
                if (oldPlayer.entityTags().contains(marker)) newPlayer.addTag(marker);
            }
            for (GuidanceGoal goal : GuidanceGoal.values()) {
                if (oldPlayer.entityTags().contains(tag(goal))) newPlayer.addTag(tag(goal));
            }
        });
    }

    /**
     * The time is read once and shared, so normalize and the decision see the same instant.
     * normalize runs before the tags are read, so a finished goal falls back to AUTO within this
     * same call.
     */
    public static GuidancePayload current(ServerPlayer player) {
        if (!ResearchService.eligible(player) || !player.level().dimension().equals(Level.OVERWORLD)) {
            return GuidancePayload.none();
        }
        LandState state = LandService.get(player.level().getServer()).state();
        long now = System.currentTimeMillis();
        normalize(player, state, now);
        QuestJournal.snapshot(player);
        return current(state, player.getUUID(), player.entityTags(), now, ExpeditionService.stage(player),
                item -> ResearchService.available(player, item));
    }

    /**
     * Takes only plain inputs: tags, time, expedition stage and an item-availability function.
     * This keeps the decision independent of a live player.
     */
    static GuidancePayload current(
            LandState state,
            UUID owner,
            Set<String> tags,
            long now,
            ExpeditionService.Stage expedition,
            ToIntFunction<String> available
    ) {
        LandState.Home home = state.home(owner);
        if (home == null || !home.delivered()) return GuidancePayload.none();
        ResearchProfile profile = state.research(owner).finish(now);
        // Index of the active skill in the catalogue, or -1 when nothing is being researched; -1
        // later means no research progress is attached.
        int researchSkill = profile.active() == null
                ? -1
                : ResearchCatalog.SKILLS.indexOf(ResearchCatalog.skill(profile.active().skill()));
        // Rounds the remaining milliseconds up to whole seconds. For example, 1500 ms gives
        // (1500+999)/1000 = 2 and 1000 ms gives 1. A time already past gives a negative value,
        // which the clamp turns into 0.
        int remaining = profile.active() == null
                ? 0
                : Math.clamp((profile.active().endsAt() - now + 999L) / 1000L, 0, Integer.MAX_VALUE);
        if (!tags.contains(TERMINAL_OPENED_TAG)) {
            // While either starter skill is being studied, the hint is only the research
            // countdown.
            boolean starterResearch = profile.active() != null
                    && (profile.active().skill().equals("basics.metallurgy")
                    || profile.active().skill().equals("basics.terminal"));
            if (starterResearch) return GuidancePayload.researching(researchSkill, remaining);
            GuidancePayload starter;
            // The checks run in tutorial order: metallurgy, then (once terminal is learned)
            // opening the terminal, then forge, vise, drafting board, and finally studying
            // terminal.
            if (!profile.learned().contains("basics.metallurgy")) {
                // Any "research" station configuration owned by this player counts as the table
                // having been built.
                boolean openedTable = state.stationConfigurations().stream().anyMatch(station ->
                        station.owner().equals(owner) && station.kind().equals("research"));
                starter = GuidancePayload.simple(openedTable
                        ? GuidancePayload.Stage.STUDY_METALLURGY
                        : GuidancePayload.Stage.BUILD_RESEARCH_TABLE);
            } else if (profile.learned().contains("basics.terminal")) {
                starter = GuidancePayload.simple(GuidancePayload.Stage.OPEN_TERMINAL);
            } else if (!tags.contains(FORGE_OPENED_TAG)) {
                starter = GuidancePayload.simple(GuidancePayload.Stage.BUILD_FORGE);
            } else if (!tags.contains(VISE_CONNECTED_TAG)) {
                starter = GuidancePayload.simple(GuidancePayload.Stage.BUILD_VISE);
            } else if (!tags.contains(DRAFTING_BOARD_CONNECTED_TAG)) {
                starter = GuidancePayload.simple(GuidancePayload.Stage.BUILD_DRAFTING_BOARD);
            } else starter = GuidancePayload.simple(GuidancePayload.Stage.STUDY_TERMINAL);
            // Research progress is attached here only for a skill other than the two starter ones,
            // since those returned earlier.
            return researchSkill >= 0 ? starter.withResearch(researchSkill, remaining) : starter;
        }
        // HIDDEN suppresses all guidance once the tutorial is over, including the research
        // countdown.
        GuidanceGoal choice = preference(tags);
        if (choice == GuidanceGoal.HIDDEN) return GuidancePayload.none();
        GuidancePayload goal = switch (choice) {
            case TOWER -> tower(expedition);
            case CAMP -> camp(expedition);
            case MINE -> mine(expedition, state.expedition(owner));
            case OBSERVATORY -> observatory(expedition);
            // Maps REPAIRS, PROVISIONS and SAMPLES to SupplyOrders indices 0 to 2 by their ordinal
            // distance from REPAIRS. This relies on the three being declared consecutively and in
            // the same order as SupplyOrders.ALL.
            case REPAIRS, PROVISIONS, SAMPLES -> order(
                    choice.ordinal() - GuidanceGoal.REPAIRS.ordinal(), available, false);
            case AUTO, HIDDEN -> GuidancePayload.none();
        };
        // A chosen goal that has no step for the current expedition stage falls back to the
        // automatic choice instead of showing nothing.
        if (goal.stage() == GuidancePayload.Stage.NONE) {
            goal = automatic(state, owner, expedition, available);
        }
        return researchSkill >= 0 ? goal.withResearch(researchSkill, remaining) : goal;
    }

    /**
     * Priority runs tower, then camp only while preparing or visiting it, then a first order when
     * the owner has no supply orders, then mine, then observatory, and otherwise CHOOSE_GOAL. A
     * camp that is only ready to start does not win here.
     */
    private static GuidancePayload automatic(LandState state, UUID owner, ExpeditionService.Stage expedition,
            ToIntFunction<String> available) {
        GuidancePayload tower = tower(expedition);
        if (tower.stage() != GuidancePayload.Stage.NONE) return tower;
        GuidancePayload camp = camp(expedition);
        if (camp.stage() == GuidancePayload.Stage.PREPARING_CAMP || camp.stage() == GuidancePayload.Stage.VISIT_CAMP)
            return camp;
        if (state.supplyOrders().getOrDefault(owner, Map.of()).isEmpty()) return order(0, available, true);
        GuidancePayload mine = mine(expedition, state.expedition(owner));
        if (mine.stage() != GuidancePayload.Stage.NONE) return mine;
        GuidancePayload observatory = observatory(expedition);
        if (observatory.stage() != GuidancePayload.Stage.NONE) return observatory;
        return GuidancePayload.simple(GuidancePayload.Stage.CHOOSE_GOAL);
    }

    /**
     * LOCKED also maps to START_TOWER, so the very first expedition step is shown even before it
     * is available.
     */
    private static GuidancePayload tower(ExpeditionService.Stage stage) {
        return switch (stage) {
            case LOCKED, AVAILABLE -> GuidancePayload.simple(GuidancePayload.Stage.START_TOWER);
            case SEARCHING_TOWER -> GuidancePayload.simple(GuidancePayload.Stage.PREPARING_TOWER);
            case TOWER -> GuidancePayload.simple(GuidancePayload.Stage.VISIT_TOWER);
            default -> GuidancePayload.none();
        };
    }

    private static GuidancePayload camp(ExpeditionService.Stage stage) {
        return switch (stage) {
            case READY_CAMP -> GuidancePayload.simple(GuidancePayload.Stage.START_CAMP);
            case SEARCHING_CAMP -> GuidancePayload.simple(GuidancePayload.Stage.PREPARING_CAMP);
            case CAMP -> GuidancePayload.simple(GuidancePayload.Stage.VISIT_CAMP);
            default -> GuidancePayload.none();
        };
    }

    private static GuidancePayload mine(ExpeditionService.Stage stage, LandState.Expedition progress) {
        return switch (stage) {
            case READY_MINE -> GuidancePayload.simple(GuidancePayload.Stage.START_MINE);
            case SEARCHING_MINE -> GuidancePayload.simple(GuidancePayload.Stage.PREPARING_MINE);
            // Cache opening is suggested only when pumpMask equals exactly 3, meaning both low
            // bits are set; any other mask, or no saved progress, keeps VISIT_MINE.
            case MINE -> GuidancePayload.simple(progress != null && progress.pumpMask() == 3
                    ? GuidancePayload.Stage.OPEN_MINE_CACHE
                    : GuidancePayload.Stage.VISIT_MINE);
            default -> GuidancePayload.none();
        };
    }

    private static GuidancePayload observatory(ExpeditionService.Stage stage) {
        return switch (stage) {
            // MINE_COMPLETE also prompts starting the observatory.
            case READY_OBSERVATORY, MINE_COMPLETE -> GuidancePayload.simple(
                    GuidancePayload.Stage.START_OBSERVATORY);
            case SEARCHING_OBSERVATORY -> GuidancePayload.simple(
                    GuidancePayload.Stage.PREPARING_OBSERVATORY);
            case OBSERVATORY -> GuidancePayload.simple(GuidancePayload.Stage.VISIT_OBSERVATORY);
            default -> GuidancePayload.none();
        };
    }

    private static GuidancePayload order(int index, ToIntFunction<String> available, boolean first) {
        // Cost item keys are sorted so the two reported counts always follow the same alphabetical
        // order. The order needs at least two cost entries, and only the first two are reported.
        List<String> costs = SupplyOrders.ALL.get(index).cost().keySet().stream().sorted().toList();
        return GuidancePayload.order(
                first ? GuidancePayload.Stage.FIRST_ORDER : GuidancePayload.Stage.ORDER,
                index,
                available.applyAsInt(costs.get(0)),
                available.applyAsInt(costs.get(1))
        );
    }

    public static GuidanceGoal preference(Set<String> tags) {
        // Returns the first goal in declaration order whose tag is present, or AUTO when there is
        // none. Because setPreference keeps only one goal tag, the order matters only if tags were
        // added some other way.
        for (GuidanceGoal goal : GuidanceGoal.values()) if (tags.contains(tag(goal))) return goal;
        return GuidanceGoal.AUTO;
    }

    public static GuidanceGoal preference(ServerPlayer player) {
        return preference(player.entityTags());
    }

    public static boolean canChoose(ServerPlayer player, GuidanceGoal goal) {
        if (goal == null || !ResearchService.eligible(player)
                || !player.level().dimension().equals(Level.OVERWORLD)) return false;
        LandState state = LandService.get(player.level().getServer()).state();
        LandState.Expedition expedition = state.expedition(player.getUUID());
        boolean towerDone = expedition != null && expedition.completed();
        // An order goal is refused while that order's ready time is still in the future.
        if (goal.ordinal() >= GuidanceGoal.REPAIRS.ordinal()
                && goal.ordinal() <= GuidanceGoal.SAMPLES.ordinal()
                && state.orderReadyAt(player.getUUID(), SupplyOrders.ALL.get(
                goal.ordinal() - GuidanceGoal.REPAIRS.ordinal()).id()) > System.currentTimeMillis()) return false;
        // Each clause applies only to its own goal. CAMP needs the tower done and the camp not
        // done; MINE needs the camp done and the mine not done; OBSERVATORY needs the mine done
        // and the observatory missing or unfinished. Order goals also need the tower done, while
        // AUTO and HIDDEN pass. In the CAMP clause, towerDone already implies the expedition is
        // non-null.
        return (goal != GuidanceGoal.TOWER || !towerDone)
                && (goal != GuidanceGoal.CAMP || towerDone && !expedition.campCompleted())
                && (goal != GuidanceGoal.MINE
                || expedition != null && expedition.campCompleted() && !expedition.mineCompleted())
                && (goal != GuidanceGoal.OBSERVATORY
                || expedition != null && expedition.mineCompleted()
                && (expedition.observatory() == null || !expedition.observatory().completed()))
                && (goal.ordinal() < GuidanceGoal.REPAIRS.ordinal()
                || goal.ordinal() > GuidanceGoal.SAMPLES.ordinal() || towerDone);
    }

    public static boolean choose(ServerPlayer player, GuidanceGoal goal) {
        // On refusal, the stored preference is left unchanged.
        if (!canChoose(player, goal)) return false;
        setPreference(player, goal);
        return true;
    }

    private static void normalize(ServerPlayer player, LandState state, long now) {
        GuidanceGoal goal = preference(player);
        LandState.Expedition expedition = state.expedition(player.getUUID());
        boolean towerDone = expedition != null && expedition.completed();
        boolean done = (goal == GuidanceGoal.TOWER && towerDone)
                || (goal == GuidanceGoal.CAMP && expedition != null && expedition.campCompleted())
                || (goal == GuidanceGoal.MINE && expedition != null && expedition.mineCompleted())
                || (goal == GuidanceGoal.OBSERVATORY && expedition != null
                && expedition.observatory() != null && expedition.observatory().completed());
        // For order goals the expedition result is overwritten: the goal counts as done once the
        // order's ready time lies after now.
        if (goal.ordinal() >= GuidanceGoal.REPAIRS.ordinal()
                && goal.ordinal() <= GuidanceGoal.SAMPLES.ordinal()) {
            SupplyOrders.Order order = SupplyOrders.ALL.get(
                    goal.ordinal() - GuidanceGoal.REPAIRS.ordinal());
            done = state.orderReadyAt(player.getUUID(), order.id()) > now;
        }
        if (done) setPreference(player, GuidanceGoal.AUTO);
    }

    private static void setPreference(ServerPlayer player, GuidanceGoal goal) {
        // Removing every goal tag first keeps at most one goal tag; AUTO is stored as the absence
        // of any goal tag.
        for (GuidanceGoal previous : GuidanceGoal.values()) player.removeTag(tag(previous));
        if (goal != GuidanceGoal.AUTO) player.addTag(tag(goal));
    }

    public static void terminalOpened(ServerPlayer player) {
        // Once this tag is present, current() skips the starter chain for good.
        player.addTag(TERMINAL_OPENED_TAG);
    }

    public static void stationOpened(ServerPlayer player, ResearchStations.Snapshot station) {
        if (!ResearchService.eligible(player)) return;
        // Opening a research station marks the table quest done, whether or not a drafting board
        // is found.
        if (station.kind().equals("research")) player.addTag("elrirel.quest.done.table");
        // A forge counts only once it is unlocked for the player, and the vise tag needs the
        // forge's snapshot to report a vise. A locked forge falls to the else branch, which fails
        // because its kind is not "research".
        if (station.kind().equals("forge") && ResearchService.stationUnlocked(player, "forge")) {
            player.addTag(FORGE_OPENED_TAG);
            if (station.found(ResearchStations.index("vise"))) player.addTag(VISE_CONNECTED_TAG);
        } else if (station.kind().equals("research")
                && station.found(ResearchStations.index("drafting_board"))) {
            player.addTag(DRAFTING_BOARD_CONNECTED_TAG);
        }
    }

    private static String tag(GuidanceGoal goal) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, so the
        // same tag is always produced.
        return GOAL_TAG + goal.name().toLowerCase(Locale.ROOT);
    }
}
