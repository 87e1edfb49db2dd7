/*
 * Drives the forge screen, a menu with no item slots whose whole state is a 16-int array synced to
 * the client as 32 short data slots. On the server, refresh rebuilds that array from the player's
 * learned skills, a station snapshot and counts of available ingredients; broadcastChanges runs it
 * at most every 10 game ticks. A client copy built without an owner only reads the synced values
 * through the accessors. Button clicks either select a product by its index or craft through
 * ForgeService.craft, and each click is throttled and answered by bumping a reply counter and
 * setting a feedback code.
 */
package ru.elrirel.research;

import java.util.List;
import java.util.Map;
import java.util.Set;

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

public final class ForgeMenu extends AbstractContainerMenu {
    /**
     * Registered once when the class loads; initialize is empty and only forces that loading.
     */
    public static final MenuType<ForgeMenu> TYPE = Registry.register(BuiltInRegistries.MENU,
            Identifier.fromNamespaceAndPath("elrirel", "forge"),
            new MenuType<>(ForgeMenu::new, FeatureFlags.DEFAULT_FLAGS));
    /**
     * Button ids: any value from 0 to PRODUCTS.size() - 1 selects that product, and CRAFT crafts
     * the current selection.
     */
    public static final int CRAFT = 1000, TOGGLE_MODULE = 2000, MAX_INGREDIENTS = 6;
    /**
     * Positions in this list are the button ids and the bit numbers used in the learned masks.
     */
    private static final List<ResearchCatalog.Product> PRODUCTS = ResearchCatalog.PRODUCTS.stream().filter(p -> p.station().equals("forge")).toList();
    /**
     * Array layout: 0 holds the selection; 1 and 5 hold learned bits; 2, 3 and 4 hold found,
     * selected and active module masks; 6 to 11 hold ingredient amounts; then the can-craft flag,
     * reply counter, feedback code and ready flag.
     */
    private static final int AVAILABLE = 6, CAN_CRAFT = 12, REPLY = 13, FEEDBACK = 14, READY = 15;
    private final int[] data = new int[16];
    private final ServerPlayer owner;
    private final BlockPos center;
    /**
     * Game-time ticks: nextAction throttles clicks, and nextRefresh spaces out periodic refreshes.
     */
    private long nextAction, nextRefresh;

    public static void initialize() {}
    public static List<ResearchCatalog.Product> products() { return PRODUCTS; }
    /**
     * Client-side constructor: with a null owner, refresh returns at once and clickMenuButton
     * rejects every id.
     */
    public ForgeMenu(int id, Inventory inventory) { this(id, inventory, null, null); }
    public ForgeMenu(int id, Inventory inventory, ServerPlayer owner, BlockPos center) {
        super(TYPE, id);
        this.owner = owner;
        this.center = center == null ? null : center.immutable();
        if (owner != null) this.chooseInitial(owner);
        // Each int is synced as two 16-bit data slots.
        addDataSlots(new ContainerData() {
            // Even indices read the low 16 bits and odd indices the high 16 bits. For example,
            // 0x00010002 yields 2 at index 6 and 1 at index 7. set masks the value to 16 bits, so
            // the sign extension here does not change the rebuilt int.
            public int get(int index) { return (short) (data[index / 2] >>> ((index % 2) * 16)); }
            public void set(int index, int value) { int shift = (index % 2) * 16; data[index / 2] = data[index / 2] & ~(0xFFFF << shift) | (value & 0xFFFF) << shift; }
            public int getCount() { return data.length * 2; }
        });
        refresh();
    }

    private void chooseInitial(ServerPlayer player) {
        ResearchProfile profile = ResearchService.profile(player);
        ResearchStations.Snapshot station = ResearchStations.inspect(player, center);
        // Starts on the first product the player can make here; if none qualifies, index 0 is
        // kept.
        for (int i = 0; i < PRODUCTS.size(); i++) if (offered(profile, station, i)) { data[0] = i; return; }
        data[0] = 0;
    }

    private static boolean offered(ResearchProfile profile, ResearchStations.Snapshot station, int index) {
        ResearchCatalog.Product product = PRODUCTS.get(index);
        ResearchCatalog.Skill skill = ResearchCatalog.forRecipe(product.recipe());
        // A product is offered only when a skill exists for its recipe, that skill is learned, the
        // station is a forge and it has the product's required modules.
        return skill != null && profile.learned().contains(skill.id()) && station.kind().equals("forge")
                && station.satisfies(product.modules());
    }

    public int selected() { return Math.clamp(data[0], 0, PRODUCTS.size() - 1); }
    public ResearchCatalog.Product product() { return PRODUCTS.get(selected()); }
    /**
     * Products 0 to 31 use data[1] and later ones use data[5]. For example, index 33 tests bit 1
     * of data[5].
     */
    public boolean learned(int index) { return (data[index < 32 ? 1 : 5] & (1 << (index & 31))) != 0; }
    public boolean foundModule(int slot) { return (data[2] & (1 << slot)) != 0; }
    public boolean selectedModule(int slot) { return (data[3] & (1 << slot)) != 0; }
    public boolean module(int slot) { return (data[4] & (1 << slot)) != 0; }
    public int activeModules() { return Integer.bitCount(data[4]); }
    public int available(int slot) { return data[AVAILABLE + slot]; }
    public boolean canCraft() { return data[CAN_CRAFT] == 1; }
    public int reply() { return data[REPLY]; }
    public int feedback() { return data[FEEDBACK]; }
    public boolean ready() { return data[READY] == 1; }

    private void refresh() {
        if (owner == null) return;
        ResearchProfile profile = ResearchService.profile(owner);
        Set<String> learned = profile.learned();
        // Clears both learned masks before setting the bits again, so a skill that is no longer
        // learned drops out.
        data[5] = data[1] = 0;
        for (int i = 0; i < PRODUCTS.size(); i++) {
            ResearchCatalog.Skill skill = ResearchCatalog.forRecipe(PRODUCTS.get(i).recipe());
            if (skill != null && learned.contains(skill.id())) data[i < 32 ? 1 : 5] |= 1 << (i & 31);
        }
        ResearchStations.Snapshot station = ResearchStations.inspect(owner, center);
        data[2] = station.found();
        data[3] = station.selected();
        data[4] = station.active();
        // If the current selection is no longer offered, it moves to the first offered product; if
        // none is offered, it stays unchanged.
        if (!offered(profile, station, selected())) for (int i = 0; i < PRODUCTS.size(); i++) {
            if (offered(profile, station, i)) { data[0] = i; break; }
        }
        int shown = 0;
        boolean affordable = true;
        // Sorting by key keeps each ingredient in the same amount slot across refreshes. Only the
        // first six amounts are shown, but every ingredient counts toward affordability.
        for (Map.Entry<String, Integer> entry : product().ingredients().entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            int amount = ResearchService.available(owner, entry.getKey());
            if (shown < MAX_INGREDIENTS) data[AVAILABLE + shown++] = amount;
            if (amount < entry.getValue()) affordable = false;
        }
        while (shown < MAX_INGREDIENTS) data[AVAILABLE + shown++] = 0;
        // Mirrors the checks in ForgeService.craft, including the empty cursor, so the flag
        // predicts whether a craft would be accepted.
        data[CAN_CRAFT] = offered(profile, station, selected()) && affordable && stillValid(owner)
                && owner.containerMenu.getCarried().isEmpty() ? 1 : 0;
        // Tells the client that at least one server refresh has filled the array.
        data[READY] = 1;
    }

    public void broadcastChanges() {
        if (owner != null && owner.level().getGameTime() >= nextRefresh) {
            refresh();
            nextRefresh = owner.level().getGameTime() + 10;
        }
        super.broadcastChanges();
    }

    public boolean clickMenuButton(Player player, int id) {
        boolean selectedProduct = id >= 0 && id < PRODUCTS.size();
        if (owner == null || player != owner || owner.containerMenu != this
                || !stillValid(owner) || id != CRAFT && !selectedProduct) return false;
        long now = owner.level().getGameTime();
        // A click during the cooldown still counts as handled: feedback code 3 and a bumped reply
        // tell the client it was ignored.
        if (now < nextAction) { data[FEEDBACK] = 3; data[REPLY]++; return true; }
        // Crafting sets a 5-tick cooldown, and selecting a product sets a 2-tick one.
        nextAction = now + (id == CRAFT ? 5 : 2);
        data[FEEDBACK] = 0;
        try {
            if (id == CRAFT) ForgeService.craft(owner, center, product().recipe());
            else {
                ResearchProfile profile = ResearchService.profile(owner);
                ResearchStations.Snapshot station = ResearchStations.inspect(owner, center);
                if (!offered(profile, station, id)) {
                    throw new IllegalArgumentException("Это изделие недоступно текущей конфигурации кузницы.");
                }
                data[0] = id;
            }
            // Feedback code 1 means success; code 2 below means rejected, and its message is shown
            // as an overlay.
            data[FEEDBACK] = 1;
        } catch (IllegalArgumentException rejected) {
            data[FEEDBACK] = 2;
            owner.sendOverlayMessage(Component.literal(rejected.getMessage()));
        }
        // Incremented on every handled click, so the client can see a new reply even when the
        // feedback code repeats.
        data[REPLY]++;
        // Refreshes at once so the result of the craft or selection is synced without waiting for
        // the next 10-tick refresh.
        refresh();
        broadcastChanges();
        return true;
    }

    public boolean stillValid(Player player) {
        return owner != null && player == owner && ForgeService.valid(owner, center);
    }
    /**
     * The menu has no slots, so shift-click moves nothing and slot clicks are ignored.
     */
    public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    public void clicked(int slot, int button, ContainerInput type, Player player) {}
}
