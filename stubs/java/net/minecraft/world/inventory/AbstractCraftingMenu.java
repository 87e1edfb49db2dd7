// Stand-in for Minecraft's AbstractCraftingMenu: a menu with a crafting grid and a result slot.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractCraftingMenu extends AbstractContainerMenu {
    private final int width;
    private final int height;
    protected final CraftingContainer craftSlots;
    protected final ResultContainer resultSlots = new ResultContainer();

    protected AbstractCraftingMenu(MenuType<?> type, int containerId, int width, int height) {
        super(type, containerId);
        this.width = width;
        this.height = height;
        this.craftSlots = new TransientCraftingContainer(this, width, height);
    }

    protected Slot addResultSlot(Player player, int x, int y) {
        return addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, x, y));
    }

    protected void addCraftingGridSlots(int left, int top) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) addSlot(new Slot(craftSlots, x + y * width, left + x * 18, top + y * 18));
        }
    }

    public int getGridWidth() {
        return width;
    }

    public int getGridHeight() {
        return height;
    }

    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }

    public ResultContainer getResultSlots() {
        return resultSlots;
    }

    public abstract Slot getResultSlot();

    protected abstract Player owner();

    // Slot index helpers for quick moves.
    protected static boolean inRange(int index, int start, int end) {
        return index >= start && index < end;
    }

    protected Inventory inventory() {
        return owner().getInventory();
    }

    // Moves the whole result into the slots [start, end) if it fits there; the grid is used up once.
    protected ItemStack quickMoveResult(Player player, Slot result, int start, int end) {
        ItemStack original = result.getItem().copy();
        if (original.isEmpty() || !fits(original, start, end)) return ItemStack.EMPTY;
        ItemStack taken = result.remove(original.getCount());
        moveItemStackTo(taken, start, end, true);
        result.onTake(player, original);
        return original;
    }

    // Whether all of the stack has room in the slots [start, end).
    protected boolean fits(ItemStack stack, int start, int end) {
        int room = 0;
        for (int i = start; i < end && room < stack.getCount(); i++) {
            Slot slot = slots.get(i);
            ItemStack there = slot.getItem();
            if (there.isEmpty() && slot.mayPlace(stack)) room += slot.getMaxStackSize(stack);
            else if (ItemStack.isSameItemSameComponents(there, stack)) room += slot.getMaxStackSize(there) - there.getCount();
        }
        return room >= stack.getCount();
    }

    // Shift-click of an ordinary slot: the stack moves to the first range that takes some of it.
    protected ItemStack quickMoveTo(Slot slot, int[][] ranges) {
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = false;
        for (int[] range : ranges) {
            if (moveItemStackTo(stack, range[0], range[1], false)) {
                moved = true;
                break;
            }
        }
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }
}
