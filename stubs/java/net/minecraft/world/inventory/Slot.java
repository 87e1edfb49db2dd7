// Stand-in for Minecraft's Slot: one index of a container shown in a menu at a screen position.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    // The slot's index in its menu, set when the menu adds it.
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public void setChanged() {
        container.setChanged();
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    public boolean allowModification(Player player) {
        return mayPickup(player) && mayPlace(getItem());
    }

    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    // Called after a player took the stack out of this slot.
    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    // Called when a quick move took count items (a result slot counts crafts).
    protected void onQuickCraft(ItemStack stack, int count) {
    }

    public void onQuickCraft(ItemStack original, ItemStack remaining) {
        int count = original.getCount() - remaining.getCount();
        if (count > 0) onQuickCraft(original, count);
    }

    // Takes up to count items if the player may; the slot is told.
    public Optional<ItemStack> tryRemove(int count, int decrement, Player player) {
        if (!mayPickup(player)) return Optional.empty();
        if (!allowModification(player) && decrement < getItem().getCount()) return Optional.empty();
        count = Math.min(count, decrement);
        ItemStack taken = remove(count);
        if (taken.isEmpty()) return Optional.empty();
        if (getItem().isEmpty()) set(ItemStack.EMPTY);
        return Optional.of(taken);
    }

    public ItemStack safeTake(int count, int decrement, Player player) {
        Optional<ItemStack> taken = tryRemove(count, decrement, player);
        taken.ifPresent(stack -> onTake(player, stack));
        return taken.orElse(ItemStack.EMPTY);
    }

    public ItemStack safeInsert(ItemStack stack) {
        return safeInsert(stack, stack.getCount());
    }

    // Puts up to count items of the stack here; returns what is left of it.
    public ItemStack safeInsert(ItemStack stack, int count) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack current = getItem();
        int moved = Math.min(Math.min(count, stack.getCount()), getMaxStackSize(stack) - current.getCount());
        if (moved <= 0) return stack;
        if (current.isEmpty()) {
            setByPlayer(stack.split(moved));
        } else if (ItemStack.isSameItemSameComponents(current, stack)) {
            stack.shrink(moved);
            current.grow(moved);
            setByPlayer(current);
        }
        return stack;
    }
}
