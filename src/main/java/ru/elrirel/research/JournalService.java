/*
 * Runs a per-player quest journal on the server and keeps all of its state in player entity tags.
 * handle receives client actions, rate-limits them through the shared ACTIONS map keyed by player
 * UUID, applies the change and then calls send. send builds a snapshot and pushes it as a
 * JournalPayload. snapshot marks finished quest steps with tags, chooses the current quest of the
 * selected line, and works out its hint and map target. disconnect and clear drop rate-limit
 * entries so the map does not keep players who have left.
 */
package ru.elrirel.research;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import ru.elrirel.expedition.ExpeditionCatalog;
import ru.elrirel.expedition.ExpeditionService;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.network.JournalActionPayload;
import ru.elrirel.network.JournalPayload;
import ru.elrirel.railway.RailwayState;
import ru.elrirel.terminal.SupplyOrders;
import ru.elrirel.terminal.TerminalBlocks;

public final class JournalService {
    /**
     * Every journal tag begins with this prefix, which is how initialize picks the tags to carry
     * over to a new player entity.
     */
    public static final String PREFIX = "elrirel.journal.";
    private static final String LINE = PREFIX + "line.";
    private static final String HIDDEN = PREFIX + "hidden";
    private static final String STATION = PREFIX + "station.";
    // Per-player action rate limit: at most 8 actions within a 20-tick window.
    private record Budget(long since, int used) {}
    /**
     * Holds one rate-limit window per player UUID. Entries are replaced on each accepted action
     * and removed by disconnect or clear.
     */
    private static final Map<UUID, Budget> ACTIONS = new HashMap<>();
    private JournalService() {}

    /**
     * Copies only tags starting with PREFIX, whatever the alive flag is. Tags such as
     * elrirel.quest.done.* do not start with PREFIX, so this listener does not copy them.
     */
    public static void initialize() {
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> oldPlayer.entityTags().stream()
            .filter(t -> t.startsWith(PREFIX)).forEach(newPlayer::addTag));
    }

    public static void disconnect(UUID player) {
        ACTIONS.remove(player);
    }

    public static void clear() {
        ACTIONS.clear();
    }

    /**
     * Adds an Overworld-only rule to research eligibility. Elsewhere, handle ignores actions and
     * snapshot returns an empty payload.
     */
    public static boolean eligible(ServerPlayer player) {
        return ResearchService.eligible(player) && player.level().dimension().equals(Level.OVERWORLD);
    }

    public static void handle(ServerPlayer player, JournalActionPayload action) {
        if (!eligible(player) || action.action() == null) {
            return;
        }
        long tick = player.level().getGameTime();
        Budget budget = ACTIONS.get(player.getUUID());
        // Starts a new window once 20 ticks have passed since its start, or when game time went
        // backwards. For example, with since=100, tick 119 stays in the same window and tick 120
        // opens a fresh one.
        if (budget == null || tick - budget.since >= 20L || tick < budget.since) {
            budget = new Budget(tick, 0);
        }
        // The ninth and later actions in a window are dropped silently, with no snapshot sent.
        if (budget.used >= 8) {
            return;
        }
        // The budget is spent before the action is checked, so rejected LINE or HINTS values still
        // use up one of the 8 slots.
        ACTIONS.put(player.getUUID(), new Budget(budget.since, budget.used + 1));
        // Runs before the switch so a player with no line tag gets one before line visibility and
        // snapshot read it.
        migrateChoice(player);
        switch (action.action()) {
            case OPEN_MAP -> player.addTag("elrirel.quest.done.map");
            case LINE -> {
                // The value is an ordinal of QuestJournal.Line. It is range-checked first so the
                // shift and array index below stay in bounds.
                if (action.value() < 0 || action.value() >= QuestJournal.Line.values().length) {
                    return;
                }
                // Bit i of the visibility mask stands for the line with ordinal i. For example,
                // value 2 needs bit 1<<2 = 4 to be set.
                if ((visibleLines(player) & (1 << action.value())) == 0) {
                    return;
                }
                replace(player, LINE, QuestJournal.Line.values()[action.value()].name());
            }
            case HINTS -> {
                if (action.value() != 0 && action.value() != 1) {
                    return;
                }
                // Value 0 hides hints by adding HIDDEN, and value 1 shows them again by removing
                // it.
                if (action.value() == 0) {
                    player.addTag(HIDDEN);
                } else {
                    player.removeTag(HIDDEN);
                }
            }
            case ORDER -> {
                // ORDER does nothing here and returns before send, so the client gets no new
                // snapshot.
                return;
            }
        }
        send(player);
    }

    public static void send(ServerPlayer player) {
        // When the client cannot receive the payload, snapshot is not run at all. That also skips
        // the tags snapshot would otherwise add.
        if (ServerPlayNetworking.canSend(player, JournalPayload.TYPE)) {
            ServerPlayNetworking.send(player, snapshot(player));
        }
    }

    /**
     * Returns the first line, in declaration order, whose tag is present, and INTRO when none is.
     * replace keeps at most one line tag, so normally only one can match.
     */
    public static QuestJournal.Line line(Set<String> tags) {
        for (QuestJournal.Line line : QuestJournal.Line.values()) {
            if (tags.contains(LINE + line.name())) {
                return line;
            }
        }
        return QuestJournal.Line.INTRO;
    }


    private static int visibleLines(ServerPlayer player) {
        return QuestJournal.visibleLines(LandService.get(player.level().getServer()).state(), player.getUUID(), player.entityTags(), ExpeditionService.stage(player));
    }

    /**
     * Acts only while the player has no line tag. Once a tag is written it never runs again.
     * TOWER, CAMP, MINE and OBSERVATORY map to EXPEDITIONS, every other goal maps to INTRO, and
     * the old HIDDEN goal also hides hints.
     */
    private static void migrateChoice(ServerPlayer player) {
        if (player.entityTags().stream().anyMatch(t -> t.startsWith(LINE))) {
            return;
        }
        GuidanceGoal old = GuidanceService.preference(player);
        boolean expedition = old == GuidanceGoal.TOWER || old == GuidanceGoal.CAMP || old == GuidanceGoal.MINE || old == GuidanceGoal.OBSERVATORY;
        replace(player, LINE, (expedition ? QuestJournal.Line.EXPEDITIONS : QuestJournal.Line.INTRO).name());
        if (old == GuidanceGoal.HIDDEN) {
            player.addTag(HIDDEN);
        }
    }

    private static void replace(ServerPlayer player, String prefix, String value) {
        // The tag set is copied before it is walked because removeTag changes the live set. Every
        // tag with the prefix is removed, so exactly one tag with that prefix remains after the
        // add.
        new ArrayList<>(player.entityTags()).stream().filter(t -> t.startsWith(prefix)).forEach(player::removeTag);
        player.addTag(prefix + value);
    }

    public static void rememberTerminal(ServerPlayer player, BlockPos pos) {
        // Stores the position as "x:y:z". target parses it back in that order.
        replace(player, "elrirel.journal.terminal.", pos.getX() + ":" + pos.getY() + ":" + pos.getZ());
    }

    /**
     * Picks the active station whose cell centre, derived from the railway spacing, is nearest to
     * x,z on the horizontal plane. Equal distances are broken by cell ordering. Returns null when
     * no station is active.
     */
    public static RailwayState.Station nearestStation(RailwayState railway, double x, double z) {
        return railway.active().stream().min(Comparator.comparingDouble((RailwayState.Station s) -> {
            double dx = s.cell().x(railway.spacing()) - x;
            double dz = s.cell().z(railway.spacing()) - z;
            return Math.hypot(dx, dz);
        }).thenComparing(RailwayState.Station::cell)).orElse(null);
    }

    /**
     * A saved station tag is used only while that station still exists, is ACTIVE and has its
     * structure ready. Otherwise the station nearest the player's home is chosen and saved. If
     * none is found, null is returned and the old tag stays.
     */
    private static RailwayState.Station station(ServerPlayer player, LandState state) {
        for (String tag : player.entityTags()) {
            if (tag.startsWith(STATION)) {
                var saved = state.railway().stations().get(tag.substring(STATION.length()));
                if (saved != null && saved.stage() == RailwayState.Stage.ACTIVE && saved.structureReady()) {
                    return saved;
                }
            }
        }
        var home = state.home(player.getUUID());
        if (home == null) {
            return null;
        }
        var nearest = nearestStation(state.railway(), home.x(), home.z());
        if (nearest != null) {
            replace(player, STATION, nearest.cell().id());
        }
        return nearest;
    }

    /**
     * Has side effects: it adds check, done, station and line tags, and it may send a chat
     * message.
     */
    public static JournalPayload snapshot(ServerPlayer player) {
        if (!eligible(player)) {
            return JournalPayload.empty();
        }
        var state = LandService.get(player.level().getServer()).state();
        var home = state.home(player.getUUID());
        if (home == null || !home.delivered()) {
            return JournalPayload.empty();
        }
        migrateChoice(player);
        // Wall-clock milliseconds drive research timers and order cooldowns. The action budget
        // uses game ticks instead.
        long now = System.currentTimeMillis();
        var destination = station(player, state);
        boolean wasComplete = player.entityTags().contains("elrirel.journal.intro_announced");
        // Counts as arriving within 40 blocks horizontally of the station cell centre and within
        // 10 blocks of the station's y.
        if (destination != null && Math.hypot(player.getX() - destination.cell().x(state.railway().spacing()), player.getZ() - destination.cell().z(state.railway().spacing())) <= 40.0 && Math.abs(player.getY() - destination.y()) <= 10.0) {
            player.addTag("elrirel.quest.done.station");
        }
        // These statuses are taken before this pass adds any check or done tags. Evidence that
        // points at another quest is judged against them, so a completion reached in this pass
        // shows up in dependent checks only on a later snapshot.
        var before = QuestJournal.snapshot(player);
        List<Integer> checks = new ArrayList<>();
        // Only the first 14 quests are scanned. Each gets a bitmask with bit j set when step j is
        // satisfied.
        for (int i = 0; i < 14; i++) {
            var quest = QuestJournal.ALL.get(i);
            int mask = 0;
            for (int j = 0; j < quest.steps().size(); j++) {
                var check = quest.steps().get(j);
                String tag = "elrirel.journal.check." + quest.id() + "." + j;
                // Check tags are sticky: once a step has been seen satisfied, its tag keeps it
                // counted even if the evidence is later lost.
                if (before.get(i) == QuestJournal.Status.COMPLETE || player.entityTags().contains(tag) || evidence(player, check, before)) {
                    player.addTag(tag);
                    mask |= 1 << j;
                }
            }
            checks.add(mask);
            // A quest with 3 steps is done when mask = (1<<3)-1 = 7, that is 0b111, and then its
            // done tag is added.
            if (mask == (1 << quest.steps().size()) - 1) {
                player.addTag("elrirel.quest.done." + quest.id());
            }
        }
        var statuses = QuestJournal.snapshot(player);
        // The announcement fires only once because of the intro_announced tag. That tag starts
        // with PREFIX, so it also survives respawn.
        boolean complete = statuses.subList(0, 14).stream().allMatch(s -> s == QuestJournal.Status.COMPLETE);
        if (complete && !wasComplete) {
            player.addTag("elrirel.journal.intro_announced");
            player.sendSystemMessage(Component.literal("Знакомство с сервером завершено! На станции можно посмотреть маршруты поездов и посетить рынок. Новые экспедиции начинаются в своём терминале и появляются на M → Задания."));
        }
        int visible = visibleLines(player);
        QuestJournal.Line line = line(player.entityTags());
        // A saved line that is no longer visible falls back to INTRO, and the fallback is written
        // to the tags.
        if ((visible & (1 << line.ordinal())) == 0) {
            line = QuestJournal.Line.INTRO;
            replace(player, LINE, line.name());
        }
        // Holds one remaining-seconds value per supply order, in the order of SupplyOrders.ALL.
        var cooldowns = SupplyOrders.ALL.stream().map(o -> SupplyOrders.remainingSeconds(state.orderReadyAt(player.getUUID(), o.id()), now)).toList();
        int current = current(line, statuses, cooldowns, player.entityTags());
        var target = target(player, state, destination, current, statuses);
        // A current value of -1 means every quest on the chosen line is complete, or the line is
        // ORDERS.
        String hint = current < 0
            ? "Линия завершена. Новые экспедиции можно начать в своём терминале."
            : QuestJournal.ALL.get(current).hint();
        if (current >= 0) {
            var quest = QuestJournal.ALL.get(current);
            if (quest.id().equals("station") && destination == null) {
                hint = "Поблизости пока нет работающей станции. Цель появится, когда станция будет готова.";
            }
            if (quest.line() == QuestJournal.Line.EXPEDITIONS) {
                var expedition = ExpeditionCatalog.byAction(quest.serviceAction());
                // The status switch yields quest.hint() for statuses other than LOCKED, AVAILABLE
                // and SEARCHING. For an active tower expedition that default hint is kept, because
                // the switch below only rewrites the camp, mine and observatory hints.
                hint = switch (ExpeditionCatalog.status(expedition, ExpeditionService.stage(player))) {
                    case LOCKED -> "Сначала откройте свой терминал и завершите предыдущую экспедицию.";
                    case AVAILABLE -> "Начните «" + quest.title() + "» в своём терминале.";
                    case SEARCHING -> "Подготовка экспедиции…";
                    default -> quest.hint();
                };
                if (ExpeditionCatalog.status(expedition, ExpeditionService.stage(player)) == ExpeditionCatalog.Status.ACTIVE) {
                    int progress = ExpeditionService.progress(player);
                    hint = switch (quest.id()) {
                        case "expedition.camp" -> "Путевые метки: " + progress + " / 3. Осмотрите метки и откройте тайник.";
                        case "expedition.mine" -> progress >= 2
                            ? "Откройте дальнюю кладовую штольни."
                            : "Восстановите насосы: " + progress + " / 2. Детали находятся в мастерских.";
                        case "expedition.observatory" -> "Настройте линзы: " + progress + " / 3. Направления указаны в журнале обсерватории.";
                        default -> hint;
                    };
                }
            }
        }
        var profile = state.research(player.getUUID()).finish(now);
        // Gives the index into ResearchCatalog.SKILLS, or -1 when no research is running.
        int skill = profile.active() == null ? -1 : ResearchCatalog.SKILLS.indexOf(ResearchCatalog.skill(profile.active().skill()));
        // Rounds the remaining time up to whole seconds and clamps it at 0 once the time has
        // passed. For example, 1500 ms left gives (1500+999)/1000 = 2.
        int seconds = profile.active() == null ? 0 : Math.clamp((profile.active().endsAt() - now + 999L) / 1000L, 0, Integer.MAX_VALUE);
        var available = QuestJournal.MATERIALS.stream().map(item -> available(player, item)).toList();
        return new JournalPayload(true, line, player.entityTags().contains(HIDDEN), current, visible, statuses, checks, available, cooldowns, target, hint, skill, seconds);
    }

    /**
     * Returns the index of the first quest in QuestJournal.ALL order that belongs to the line and
     * is not COMPLETE. The ORDERS line never has a current quest.
     */
    public static int current(QuestJournal.Line line, List<QuestJournal.Status> statuses, List<Integer> cooldowns, Set<String> tags) {
        if (line == QuestJournal.Line.ORDERS) {
            return -1;
        }
        for (int i = 0; i < statuses.size(); i++) {
            if (QuestJournal.ALL.get(i).line() == line && statuses.get(i) != QuestJournal.Status.COMPLETE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles three evidence forms: "item:<id>", the literal "pickaxe", and any other string,
     * which is read as a quest id that must be COMPLETE.
     */
    private static boolean evidence(ServerPlayer player, QuestJournal.Step step, List<QuestJournal.Status> statuses) {
        if (step.evidence().startsWith("item:")) {
            String id = step.evidence().substring(5);
            // Held or available items are checked first. For example, if a step needs 4 and only 3
            // are held, an elrirel: item can still pass when the player has crafted at least 4.
            if (available(player, id) >= step.count()) return true;
            if (id.startsWith("elrirel:")) {
                var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
                return player.getStats().getValue(Stats.ITEM_CRAFTED.get(item)) >= step.count();
            }
            return false;
        }
        if (step.evidence().equals("pickaxe")) {
            // Passes if any listed pickaxe is in the inventory slots or has been crafted at least
            // once. A wooden pickaxe does not count.
            for (String id : List.of("stone_pickaxe", "copper_pickaxe", "iron_pickaxe", "diamond_pickaxe", "netherite_pickaxe")) {
                var item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id));
                for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) if (player.getInventory().getItem(slot).is(item)) return true;
                if (player.getStats().getValue(Stats.ITEM_CRAFTED.get(item)) > 0) return true;
            }
            return false;
        }
        return statuses.get(QuestJournal.index(step.evidence())) == QuestJournal.Status.COMPLETE;
    }

    private static int available(ServerPlayer player, String id) {
        // An id without a namespace colon is handed to ResearchService. A namespaced id is counted
        // from the inventory slots. Both results are capped at Short.MAX_VALUE (32767), and the
        // research count is also floored at 0.
        if (!id.contains(":")) {
            return Math.clamp(ResearchService.available(player, id), 0, Short.MAX_VALUE);
        }
        int count = 0;
        var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return Math.min(Short.MAX_VALUE, count);
    }

    /**
     * Tries in order: the station for the station quest, the expedition marker for an active
     * expedition, the nearest owned research or forge block, the remembered terminal for an
     * available expedition, and finally the home plot. It returns null when nothing applies.
     */
    private static JournalPayload.Target target(ServerPlayer player, LandState state, RailwayState.Station station, int current, List<QuestJournal.Status> statuses) {
        if (current < 0) return null;
        var quest = QuestJournal.ALL.get(current);
        if (quest.id().equals("station")) {
            return station == null ? null : new JournalPayload.Target(station.name(), station.cell().x(state.railway().spacing()), station.cell().z(state.railway().spacing()));
        }
        if (quest.line() == QuestJournal.Line.EXPEDITIONS && statuses.get(current) == QuestJournal.Status.ACTIVE) {
            var expedition = state.expedition(player.getUUID());
            if (expedition == null) return null;
            return switch (quest.id()) {
                // Once the tower expedition is completed, no marker is returned.
                case "expedition.tower" -> expedition.completed() ? null : new JournalPayload.Target(quest.title(), expedition.consoleX(), expedition.consoleZ());
                case "expedition.camp" -> expedition.campPlot() == null ? null : new JournalPayload.Target(quest.title(), expedition.cacheX(), expedition.cacheZ());
                case "expedition.mine" -> expedition.minePlot() == null ? null : new JournalPayload.Target(quest.title(), expedition.mineX(), expedition.mineZ());
                case "expedition.observatory" -> expedition.observatory() == null ? null : new JournalPayload.Target(quest.title(), expedition.observatory().x(), expedition.observatory().z());
                default -> null;
            };
        }
        String kind = switch (quest.id()) {
            case "metallurgy", "terminal_tech", "drafting" -> "research";
            case "vise", "terminal_craft" -> "forge";
            default -> "";
        };
        if (!kind.isEmpty()) {
            var known = state.stationConfigurations().stream()
                .filter(c -> c.owner().equals(player.getUUID()) && c.kind().equals(kind))
                .filter(c -> {
                    BlockPos pos = new BlockPos(c.x(), c.y(), c.z());
                    // A saved configuration counts while its chunk is not loaded. When the chunk
                    // is loaded, the block there must still report the same controller kind.
                    return ResearchStations.own(player, pos)
                        && (!player.level().hasChunkAt(pos)
                        || ResearchBlocks.controller(player.level().getBlockState(pos).getBlock()).equals(kind));
                })
                .min(Comparator.comparingDouble(c -> Math.hypot(c.x() - player.getX(), c.z() - player.getZ())))
                .orElse(null);
            if (known != null) {
                return new JournalPayload.Target(kind.equals("forge") ? "Кузница" : "Стол исследователя", known.x(), known.z());
            }
        }
        if (quest.line() == QuestJournal.Line.EXPEDITIONS && statuses.get(current) == QuestJournal.Status.AVAILABLE) {
            for (String tag : player.entityTags()) {
                if (tag.startsWith("elrirel.journal.terminal.")) {
                    // A malformed terminal tag, such as one with a missing part or a non-number,
                    // throws NumberFormatException (an IllegalArgumentException) or an index error
                    // and is skipped.
                    try {
                        String[] parts = tag.substring("elrirel.journal.terminal.".length()).split(":");
                        BlockPos pos = new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                        if (ResearchStations.own(player, pos) && (!player.level().hasChunkAt(pos) || player.level().getBlockState(pos).is(TerminalBlocks.TERMINAL))) {
                            return new JournalPayload.Target("Личный терминал", pos.getX(), pos.getZ());
                        }
                    } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {}
                }
            }
        }
        // home is not null-checked here because snapshot, the only caller, has already returned
        // early when home is null.
        if (List.of("home", "map", "table", "forge", "terminal", "supplies").contains(quest.id())) {
            var home = state.home(player.getUUID());
            return new JournalPayload.Target(quest.id().equals("supplies") ? "Дом · стартовая шахта" : "Свой участок", home.x(), home.z());
        }
        return null;
    }
}
