// Stand-in for Minecraft's InventoryMenu: the player's own inventory with a 2x2 crafting grid. Slot 0 is the
// result, 1-4 the grid, 5-8 armor (head to feet), 9-35 the inventory, 36-44 the hotbar, 45 the off hand.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractCraftingMenu {
    public static final int CONTAINER_ID = 0;
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int CRAFT_SLOT_END = 5;
    public static final int ARMOR_SLOT_START = 5;
    public static final int ARMOR_SLOT_END = 9;
    public static final int INV_SLOT_START = 9;
    public static final int INV_SLOT_END = 36;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;
    public static final int SHIELD_SLOT = 45;

    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, CONTAINER_ID, 2, 2);
        this.active = active;
        this.owner = owner;
        addResultSlot(owner, 154, 28);
        addCraftingGridSlots(98, 18);
        // These armor slots take any item, one at a time. Minecraft's armor slots only take items
        // that fit that equipment slot, and they keep items with the binding curse from being
        // picked up unless the player is in creative.
        for (int i = 0; i < 4; i++) {
            // Head first: inventory slots 39, 38, 37, 36.
            addSlot(new Slot(inventory, Inventory.SLOT_ARMOR_HEAD - i, 8, 8 + i * 18) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    public static boolean isHotbarSlot(int index) {
        return index >= USE_ROW_SLOT_START && index < USE_ROW_SLOT_END || index == SHIELD_SLOT;
    }

    @Override
    public void slotsChanged(Container container) {
        if (owner.level() instanceof ServerLevel level) {
            CraftingMenu.slotChangedCraftingGrid(this, level, owner, craftSlots, resultSlots, null);
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        if (!player.level().isClientSide()) clearContainer(player, craftSlots);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (index == RESULT_SLOT) return quickMoveResult(player, slot, INV_SLOT_START, USE_ROW_SLOT_END);
        // Shift-clicking from the inventory here only swaps between the main rows and the hotbar.
        // Minecraft first moves armor into its empty armor slot, and off-hand items such as
        // shields into an empty off hand.
        if (index < ARMOR_SLOT_END || index == SHIELD_SLOT) return quickMoveTo(slot, new int[][] {{INV_SLOT_START, USE_ROW_SLOT_END}});
        int[] other = index < INV_SLOT_END ? new int[] {USE_ROW_SLOT_START, USE_ROW_SLOT_END} : new int[] {INV_SLOT_START, INV_SLOT_END};
        return quickMoveTo(slot, new int[][] {other});
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return slot.container != resultSlots;
    }

    @Override
    public Slot getResultSlot() {
        return slots.get(RESULT_SLOT);
    }

    @Override
    protected Player owner() {
        return owner;
    }
}
