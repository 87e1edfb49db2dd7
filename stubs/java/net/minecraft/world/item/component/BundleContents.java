// Stand-in for Minecraft's BundleContents: the items in a bundle, saved as a list of stacks.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

/**
 * Holds only the stacks, while Minecraft's bundle contents also track the total weight of their
 * items and a selected index.
 */
public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    public static final Codec<BundleContents> CODEC = ItemStacks.CODEC.listOf().xmap(BundleContents::new, contents -> contents.items);

    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = ItemStacks.copy(items.stream().filter(stack -> !stack.isEmpty()).toList());
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    public ItemStack getItemUnsafe(int index) {
        return items.get(index);
    }

    public Stream<ItemStack> itemCopyStream() {
        return items.stream().map(ItemStack::copy);
    }

    public Iterable<ItemStack> items() {
        return items;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BundleContents contents && ItemStacks.same(items, contents.items);
    }

    @Override
    public int hashCode() {
        return ItemStacks.hash(items);
    }
}
