// Stand-in for Minecraft's Container: a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int DEFAULT_MAX_STACK_SIZE = 99;

    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    // Takes up to count items from a slot and returns them.
    ItemStack removeItem(int slot, int count);

    // Empties a slot and returns what it held.
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return DEFAULT_MAX_STACK_SIZE;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    void setChanged();

    default boolean stillValid(Player player) {
        return true;
    }

    default void startOpen(Player player) {
    }

    default void stopOpen(Player player) {
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    void clearContent();

    // How many items of this kind the container holds.
    default int countItem(net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }
}
