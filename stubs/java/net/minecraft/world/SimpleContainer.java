// Stand-in for Minecraft's SimpleContainer: a container backed by a list.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final List<ItemStack> items;
    private final List<Runnable> listeners = new ArrayList<>();

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) items.set(i, stacks[i]);
    }

    /**
     * Listeners are plain Runnables here; Minecraft's SimpleContainer takes ContainerListener
     * objects that are handed the container.
     */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        if (slot < 0 || slot >= size || items.get(slot).isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = items.get(slot).split(count);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= size) return ItemStack.EMPTY;
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    // Adds as much of the stack as fits; returns what is left.
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        for (int slot = 0; slot < size && !rest.isEmpty(); slot++) {
            ItemStack existing = items.get(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, rest)) {
                int moved = Math.min(rest.getCount(), getMaxStackSize(existing) - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    rest.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < size && !rest.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, rest.split(getMaxStackSize(rest)));
            }
        }
        setChanged();
        return rest;
    }

    @Override
    public void setChanged() {
        for (Runnable listener : listeners) listener.run();
    }

    @Override
    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
        setChanged();
    }
}
