/*
 * Server-side menu for a research table that mirrors a player's research state into sixteen ints
 * and syncs them to the client as 16-bit data slots. The owner-aware constructor picks an initial
 * skill, then refresh() rebuilds the ints from ResearchService and ResearchStations.
 * broadcastChanges() repeats that about once every 20 game ticks. Button clicks either select a
 * skill index or start research on the selected one, with a short per-menu cooldown and a reply
 * counter and feedback code the client can watch. The menu has no item slots.
 */
package ru.elrirel.research;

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

public final class ResearchMenu extends AbstractContainerMenu {
    public static final MenuType<ResearchMenu> TYPE = Registry.register(BuiltInRegistries.MENU,
        Identifier.fromNamespaceAndPath("elrirel", "research"),
        new MenuType<>(ResearchMenu::new, FeatureFlags.DEFAULT_FLAGS));
    /**
     * Button ids below the skill count select that skill; START begins research on the selected
     * one.
     */
    public static final int START = 100;
    public static final int TOGGLE_MODULE = 200;
    private static final int FOUND = 14;
    private static final int SELECTED_MODULES = 15;
    /**
     * Entries 1, 6, 14 and 15 are bitmasks with one bit per skill or module index; entry 2 stores
     * the active index plus one, so 0 means none.
     */
    private final int[] data = new int[16]; // selected, learned, active, remaining, kind, unused, active modules, available 7-9, reply, feedback, ready, can start, found modules, selected modules
    private final ServerPlayer owner;
    private final BlockPos center;
    /**
     * Game-tick deadlines: the earliest next accepted click and the next periodic refresh.
     */
    private long nextAction, nextRefresh;

    public static void initialize() {}
    /**
     * Used by the MenuType factory; with no owner, refresh and button handling do nothing and the
     * instance only shows synced values.
     */
    public ResearchMenu(int id, Inventory inventory) { this(id, inventory, null, null); }
    public ResearchMenu(int id, Inventory inventory, ServerPlayer owner, BlockPos center) {
        super(TYPE, id);
        this.owner = owner; this.center = center == null ? null : center.immutable();
        if (owner != null) chooseInitial(owner, center);
        // Each int is synced as two 16-bit slots.
        addDataSlots(new ContainerData() {
            // Even slots carry the low half and odd slots the high half. For example, 70000
            // (0x11170) is sent as 0x1170 in slot 0 and 1 in slot 1, and set() rebuilds the int
            // from the two halves.
            @Override public int get(int slot) { return (short)(data[slot / 2] >>> ((slot % 2) * 16)); }
            @Override public void set(int slot, int value) {
                int shift = (slot % 2) * 16;
                data[slot / 2] = data[slot / 2] & ~(0xFFFF << shift) | ((value & 0xFFFF) << shift);
            }
            @Override public int getCount() { return data.length * 2; }
        });
        refresh();
    }

    /**
     * Preference order: the active research, then the first skill currently offered, then the last
     * learned skill, else index 0.
     */
    private void chooseInitial(ServerPlayer player, BlockPos position) {
        ResearchStations.Snapshot station = ResearchStations.inspect(player, position);
        ResearchProfile profile = ResearchService.profile(player);
        if (profile.active() != null) {
            data[0] = ResearchCatalog.SKILLS.indexOf(ResearchCatalog.skill(profile.active().skill()));
            return;
        }
        for (int index = 0; index < ResearchCatalog.SKILLS.size(); index++) {
            if (offered(profile, station, index)) { data[0] = index; return; }
        }
        for (int index = ResearchCatalog.SKILLS.size() - 1; index >= 0; index--) {
            if (profile.learned().contains(ResearchCatalog.SKILLS.get(index).id())) { data[0] = index; return; }
        }
        data[0] = 0;
    }

    /**
     * Offered means it can be started here: nothing is active, the skill is not learned, its
     * prerequisites are learned, and the table meets its module needs.
     */
    private static boolean offered(ResearchProfile profile, ResearchStations.Snapshot station, int index) {
        ResearchCatalog.Skill skill = ResearchCatalog.SKILLS.get(index);
        return profile.active() == null && !profile.learned().contains(skill.id())
            && profile.learned().containsAll(skill.requires())
            && station.kind().equals("research")
            && station.satisfies(skill.researchModules());
    }

    /**
     * && binds tighter than ||, so a skill is visible if learned, if active, or if it passes the
     * same checks as offered apart from the no-active-research rule.
     */
    private static boolean visible(ResearchProfile profile, ResearchStations.Snapshot station, int index) {
        ResearchCatalog.Skill skill = ResearchCatalog.SKILLS.get(index);
        return profile.learned().contains(skill.id())
            || profile.active() != null && profile.active().skill().equals(skill.id())
            || !profile.learned().contains(skill.id())
            && profile.learned().containsAll(skill.requires())
            && station.kind().equals("research")
            && station.satisfies(skill.researchModules());
    }

    /**
     * Keeps the synced index inside the skill list, so an out-of-range value falls back to an end
     * of the list.
     */
    public int selected() { return Math.clamp(data[0], 0, ResearchCatalog.SKILLS.size() - 1); }
    public boolean learned(int index) { return (data[1] & (1 << index)) != 0; }
    public int active() { return data[2] - 1; }
    public int remaining() { return data[3]; }
    public int stationKind() { return data[4]; }
    public int activeModules() { return Integer.bitCount(data[6]); }
    public boolean module(int index) { return (data[6] & (1 << index)) != 0; }
    public boolean foundModule(int index) { return (data[FOUND] & (1 << index)) != 0; }
    public boolean selectedModule(int index) { return (data[SELECTED_MODULES] & (1 << index)) != 0; }
    public int available(int index) { return data[7 + index]; }
    public int reply() { return data[10]; }
    public int feedback() { return data[11]; }
    public boolean ready() { return data[12] == 1; }
    public boolean canStart() { return data[13] == 1; }

    private void refresh() {
        if (owner == null) return;
        ResearchProfile profile = ResearchService.profile(owner);
        data[1] = 0; data[2] = 0;
        for (int i = 0; i < ResearchCatalog.SKILLS.size(); i++) {
            String id = ResearchCatalog.SKILLS.get(i).id();
            if (profile.learned().contains(id)) data[1] |= (1 << i);
            if (profile.active() != null && profile.active().skill().equals(id)) data[2] = i + 1;
        }
        // Remaining milliseconds are rounded up to whole seconds, so 1500 ms left shows 2 seconds;
        // a past end shows 0.
        data[3] = profile.active() == null ? 0 : Math.clamp((profile.active().endsAt() - System.currentTimeMillis() + 999L) / 1000L, 0, Integer.MAX_VALUE);
        ResearchStations.Snapshot station = ResearchStations.inspect(owner, center);
        data[4] = station.kind().equals("research") ? 1 : 0;
        data[6] = station.active();
        data[FOUND] = station.found();
        data[SELECTED_MODULES] = station.selected();
        ResearchCatalog.Skill skill = ResearchCatalog.SKILLS.get(selected());
        int slot = 0; boolean afford = true;
        // Cost items are sorted so the available amounts fill entries 7 to 9 in a stable order,
        // and any unused slots are zeroed.
        for (String item : skill.cost().keySet().stream().sorted().toList()) {
            int amount = ResearchService.available(owner, item);
            data[7 + slot++] = amount;
            if (amount < skill.cost().get(item)) afford = false;
        }
        while (slot < 3) data[7 + slot++] = 0;
        // Start is allowed only if the selected skill is offered, every cost is covered, the
        // cursor holds nothing, and the menu is still valid.
        data[13] = offered(profile, station, selected()) && profile.active() == null && afford
            && owner.containerMenu.getCarried().isEmpty() && stillValid(owner) ? 1 : 0;
        // Set once the first full refresh has filled the data, so the client can tell synced
        // values from defaults.
        data[12] = 1;
    }

    @Override
    public void broadcastChanges() {
        // Throttles the full rebuild to once every 20 game ticks; the base call still sends
        // whatever changed.
        if (owner != null && owner.level().getGameTime() >= nextRefresh) {
            refresh(); nextRefresh = owner.level().getGameTime() + 20L;
        }
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        boolean selection = id >= 0 && id < ResearchCatalog.SKILLS.size();
        // Only the owner, with this menu open and still valid, may press buttons, and only START
        // or an existing skill index counts.
        if (owner == null || player != owner || owner.containerMenu != this || !stillValid(owner) || id != START && !selection) return false;
        long now = owner.level().getGameTime();
        if (now < nextAction) {
            // During the cooldown the click is accepted but answered with feedback 3; bumping the
            // reply counter signals a fresh answer.
            data[11] = 3; data[10]++; return true;
        }
        // Starting sets a 10-tick cooldown and selecting a 2-tick one. Feedback then becomes 1 on
        // success or 2 when a rejection message is shown.
        nextAction = now + (id == START ? 10 : 2); data[11] = 0;
        try {
            if (id == START) ResearchService.start(owner, center, ResearchCatalog.SKILLS.get(selected()).id());
            else {
                ResearchProfile profile = ResearchService.profile(owner);
                ResearchStations.Snapshot station = ResearchStations.inspect(owner, center);
                if (!visible(profile, station, id)) {
                    throw new IllegalArgumentException("Эта технология не видна текущей конфигурации стола.");
                }
                data[0] = id;
            }
            data[11] = 1;
        }
        catch (IllegalArgumentException rejected) { data[11] = 2; owner.sendOverlayMessage(Component.literal(rejected.getMessage())); }
        // A direct refresh and broadcast push the new state at once, even if the periodic refresh
        // is not due.
        data[10]++; refresh(); broadcastChanges(); return true;
    }
    @Override public boolean stillValid(Player player) {
        // With no centre only ownership and eligibility count; otherwise the player must be in
        // reach of a research-table block that ResearchStations says they own.
        return owner != null && player == owner && ResearchService.eligible(owner) && (center == null
            || owner.isWithinBlockInteractionRange(center, 0.0)
            && ResearchStations.own(owner, center)
            && ResearchBlocks.controller(owner.level().getBlockState(center).getBlock()).equals("research"));
    }
    /**
     * There are no item slots, so shift-clicks move nothing and slot clicks are ignored.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public void clicked(int slot, int button, ContainerInput input, Player player) {}
}
