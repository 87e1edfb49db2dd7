// Stand-in for Minecraft's ItemContainerContents: the items stored in a container item (shulker box, ...),
// saved as [{"slot": n, "item": {...}}] for the filled slots.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private record Slot(int index, ItemStack item) {
        static final Codec<Slot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 255).fieldOf("slot").forGetter(Slot::index),
                ItemStacks.CODEC.fieldOf("item").forGetter(Slot::item)).apply(instance, Slot::new));
    }

    /**
     * No limit on the number of saved slots here, while Minecraft's codec rejects a list of more
     * than 256 slots.
     */
    public static final Codec<ItemContainerContents> CODEC = Slot.CODEC.listOf().xmap(ItemContainerContents::fromSlots, ItemContainerContents::asSlots);

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int size = items.size();
        while (size > 0 && items.get(size - 1).isEmpty()) size--;
        return size == 0 ? EMPTY : new ItemContainerContents(ItemStacks.copy(items.subList(0, size)));
    }

    private static ItemContainerContents fromSlots(List<Slot> slots) {
        int size = slots.stream().mapToInt(slot -> slot.index + 1).max().orElse(0);
        List<ItemStack> items = new ArrayList<>();
        for (int index = 0; index < size; index++) items.add(ItemStack.EMPTY);
        for (Slot slot : slots) items.set(slot.index, slot.item);
        return fromItems(items);
    }

    private List<Slot> asSlots() {
        List<Slot> slots = new ArrayList<>();
        for (int index = 0; index < items.size(); index++)
            if (!items.get(index).isEmpty()) slots.add(new Slot(index, items.get(index)));
        return slots;
    }

    /** Copies the stored stacks into the list, slot by slot. */
    public void copyInto(List<ItemStack> destination) {
        for (int index = 0; index < destination.size(); index++)
            destination.set(index, index < items.size() ? items.get(index).copy() : ItemStack.EMPTY);
    }

    public Stream<ItemStack> stream() {
        return items.stream().map(ItemStack::copy);
    }

    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemContainerContents contents && ItemStacks.same(items, contents.items);
    }

    @Override
    public int hashCode() {
        return ItemStacks.hash(items);
    }
}
