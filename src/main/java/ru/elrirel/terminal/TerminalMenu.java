/*
 * A server-side container menu with no item slots that syncs one player's terminal state to the
 * client as an int array of data slots: expedition stage, wallet balance, search report, supply
 * orders, guidance goal and quest statuses. It also accepts button clicks as actions. The server
 * instance holds the owner and terminal position. The client instance, built by the two-argument
 * constructor, has both null and only reads the synced array through accessors that clamp values
 * into enum ranges. broadcastChanges refreshes the array at most every 10 game ticks and wipes it
 * once the owner stops being valid.
 */
package ru.elrirel.terminal;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import ru.elrirel.economy.WalletService;
import ru.elrirel.expedition.ExpeditionCatalog;
import ru.elrirel.expedition.ExpeditionSearch;
import ru.elrirel.expedition.ExpeditionService;
import ru.elrirel.land.LandService;
import ru.elrirel.research.GuidanceGoal;
import ru.elrirel.research.GuidanceService;
import ru.elrirel.research.QuestJournal;
import ru.elrirel.research.ResearchService;

public final class TerminalMenu extends AbstractContainerMenu {
    public static final int EXPEDITION = 0;
    /**
     * Button action that falls through to a land refund only when no expedition, supply order or
     * guidance choice claims the same number.
     */
    public static final int LAND_REFUND = 1;
    public static final MenuType<TerminalMenu> TYPE = Registry.register(BuiltInRegistries.MENU, Identifier.fromNamespaceAndPath("elrirel", "terminal"), new MenuType<>(TerminalMenu::new, FeatureFlags.DEFAULT_FLAGS));
    private final ServerPlayer owner; private final BlockPos terminal;
    // Each order row: remaining, two ingredient counts, status; followed by the guidance goal slot.
    private static final int ORDERS = 12, ORDER_WORDS = 4, QUESTS = ORDERS + SupplyOrders.ALL.size() * ORDER_WORDS + 1;
    /**
     * Indexes 0 to 11 are fixed fields, each order row starts at 12, the guidance goal sits at
     * QUESTS - 1 and quest statuses follow from QUESTS; with three orders QUESTS is 12 + 3*4 + 1 =
     * 25. nextAction and nextRefresh are game-tick thresholds.
     */
    private final int[] data = new int[QUESTS + QuestJournal.ALL.size()]; private long nextAction, nextRefresh; private boolean expeditionAwardsChecked;
    public static void initialize() {}
    public TerminalMenu(int id, Inventory inventory) { this(id, inventory, null, null); }
    public TerminalMenu(int id, Inventory inventory, ServerPlayer owner, BlockPos terminal) {
        // The immutable copy keeps the stored position fixed even if the caller later changes a
        // mutable position.
        super(TYPE, id); this.owner = owner; this.terminal = terminal == null ? null : terminal.immutable();
        // Registering the array as data slots lets vanilla sync push changed entries to the
        // client, where set writes them into the same array.
        addDataSlots(new ContainerData() { @Override public int get(int i) { return data[i]; } @Override public void set(int i, int v) { data[i] = v; } @Override public int getCount() { return data.length; } });
        refresh();
    }
    /**
     * Clamping keeps a stale or unsynced ordinal from indexing past the enum.
     */
    public ExpeditionService.Stage expeditionStage() { var v = ExpeditionService.Stage.values(); return v[Math.clamp(data[0], 0, v.length - 1)]; }
    public int expeditionProgress() { return Math.clamp(data[1], 0, 3); }
    public int reply() { return data[2]; }
    public boolean ready() { return data[3] == 1; }
    public boolean hasLandDeposit() { return data[4] == 1; }
    // The balance is synced as four 16-bit words.
    public long balance() { if (!ready()) return 0; long value = 0; for (int i = 0; i < 4; ++i) value |= ((long) data[5 + i] & 0xffffL) << (i * 16); return value; }
    /**
     * Until refresh has set the ready flag, each accessor returns a neutral default instead of
     * reading half-synced words.
     */
    public ExpeditionSearch.Reason searchReason() { var v = ExpeditionSearch.Reason.values(); return ready() ? v[Math.clamp(data[9], 0, v.length - 1)] : ExpeditionSearch.Reason.NONE; }
    public int searchChecked() { return ready() ? Math.clamp(data[10], 0, 128) : 0; }
    public boolean searchExhausted() { return ready() && data[11] == 1; }
    public BlockPos terminalPosition() { return terminal; }
    public int orderRemaining(int index) { return ready() ? Math.clamp(data[ORDERS + index * ORDER_WORDS], 0, 1200) : 0; }
    /**
     * Returns -1 as an unknown marker before the first full refresh; ingredient is 0 or 1, the two
     * words after remaining.
     */
    public int orderAvailable(int index, int ingredient) { return ready() ? data[ORDERS + index * ORDER_WORDS + 1 + ingredient] : -1; }
    public SupplyOrderService.Status orderStatus(int index) { var v = SupplyOrderService.Status.values(); return ready() ? v[Math.clamp(data[ORDERS + index * ORDER_WORDS + 3], 0, v.length - 1)] : SupplyOrderService.Status.LOCKED; }
    public GuidanceGoal guidanceGoal() { var v = GuidanceGoal.values(); return ready() ? v[Math.clamp(data[ORDERS + SupplyOrders.ALL.size() * ORDER_WORDS], 0, v.length - 1)] : GuidanceGoal.AUTO; }
    public QuestJournal.Status questStatus(int index) { var v = QuestJournal.Status.values(); return ready() ? v[Math.clamp(data[QUESTS + index], 0, v.length - 1)] : v[0]; }

    /**
     * Server-only path: the client instance has no owner and returns at once.
     */
    private void refresh() {
        if (owner == null) return;
        if (!stillValid(owner)) { clearPrivateData(); return; }
        // Completed expeditions are awarded once per opened menu, before the balance below is
        // read.
        if (!expeditionAwardsChecked) { WalletService.awardCompletedExpeditions(owner); expeditionAwardsChecked = true; }
        data[0] = ExpeditionService.stage(owner).ordinal(); data[1] = ExpeditionService.progress(owner);
        data[4] = LandService.get(owner.level().getServer()).state().items(owner.getUUID()).isEmpty() ? 0 : 1;
        long balance = WalletService.get(owner.level().getServer()).balance(owner.getUUID());
        // Words are stored as signed shorts and balance() masks each with 0xffff, so 70000
        // (0x11170) becomes words 4464 and 1 and reassembles exactly; a word of 0xffff arrives as
        // -1 and masks back to 65535.
        for (int i = 0; i < 4; ++i) data[5 + i] = (short) (balance >>> (i * 16));
        var search = ExpeditionService.searchReport(owner); data[9] = search.reason().ordinal(); data[10] = search.checked(); data[11] = search.exhausted() ? 1 : 0;
        // Order timers use wall-clock milliseconds, while refresh and action throttling use game
        // ticks.
        long now = System.currentTimeMillis();
        for (int i = 0; i < SupplyOrders.ALL.size(); ++i) {
            var order = SupplyOrders.ALL.get(i); int row = ORDERS + i * ORDER_WORDS; data[row] = SupplyOrderService.remaining(owner, order, now);
            // Sorting the cost ids gives each ingredient a fixed word; counts are capped at
            // Short.MAX_VALUE to fit one word.
            int ingredient = 0; for (String id : order.cost().keySet().stream().sorted().toList()) data[row + 1 + ingredient++] = Math.min(Short.MAX_VALUE, ResearchService.available(owner, id));
            data[row + 3] = SupplyOrderService.status(owner, terminal, order, now).ordinal();
        }
        data[QUESTS - 1] = GuidanceService.preference(owner).ordinal();
        var quests = QuestJournal.snapshot(owner); for (int i = 0; i < quests.size(); ++i) data[QUESTS + i] = quests.get(i).ordinal();
        // The ready flag is written last, so after clearPrivateData zeroes it the client shows
        // defaults until a complete refresh.
        data[3] = 1;
    }
    private void clearPrivateData() { Arrays.fill(data, 0); }
    /**
     * Without the tick throttle, every service lookup would run on every broadcast; the 10-tick
     * gap is half a second at 20 ticks per second.
     */
    @Override public void broadcastChanges() { if (owner != null && !stillValid(owner)) clearPrivateData(); else if (owner != null && owner.level().getGameTime() >= nextRefresh) { refresh(); nextRefresh = owner.level().getGameTime() + 10L; } super.broadcastChanges(); }
    /**
     * With no slots, shift-clicks and clicks do nothing, so buttons are the only way to act.
     */
    @Override public ItemStack quickMoveStack(Player player, int source) { return ItemStack.EMPTY; }
    @Override public void clicked(int slot, int button, ContainerInput type, Player player) {}
    /**
     * Only the owning player passes, and only while TerminalService.valid still holds; the client
     * instance always fails.
     */
    public boolean stillValid(Player player) { return owner != null && player == owner && TerminalService.valid(owner, terminal); }
    @Override
    public boolean clickMenuButton(Player player, int action) {
        var quest = ExpeditionCatalog.byAction(action); var order = SupplyOrders.byAction(action); var choice = GuidanceGoal.byAction(action);
        // Rejects unknown actions, other players, a player whose open menu is no longer this one,
        // and a terminal that has stopped being valid.
        if ((quest == null && order == null && choice == null && action != LAND_REFUND) || owner == null || player != owner || owner.containerMenu != this || !stillValid(owner)) return false;
        if (quest != null) { if (ExpeditionCatalog.status(quest, ExpeditionService.stage(owner)) != ExpeditionCatalog.Status.AVAILABLE) return false; }
        else if (choice != null) { if (!GuidanceService.canChoose(owner, choice)) return false; }
        else if (order == null && choice == null && !hasLandDeposit()) return false;
        // The 10-tick cooldown is consumed before the action runs, so a failing guidance choice
        // still starts it.
        long now = owner.level().getGameTime(); if (now < nextAction) return false; nextAction = now + 10L;
        if (choice != null) { if (!GuidanceService.choose(owner, choice)) return false; }
        else if (order != null) { var result = SupplyOrderService.deliver(owner, terminal, order); owner.sendOverlayMessage(Component.literal(result.label())); }
        else if (quest != null) ExpeditionService.request(owner);
        else { try { LandService.get(owner.level().getServer()).refund(owner); } catch (IllegalArgumentException rejected) { owner.sendSystemMessage(Component.literal(rejected.getMessage())); } }
        // Bumping the reply counter lets the client notice a processed action; refreshing and
        // broadcasting now pushes results without waiting for the throttle.
        data[2]++; refresh(); broadcastChanges(); return true;
    }
}
