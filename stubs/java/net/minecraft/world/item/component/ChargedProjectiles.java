// Stand-in for Minecraft's ChargedProjectiles: the projectiles loaded in a crossbow.
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());
    public static final Codec<ChargedProjectiles> CODEC = ItemStacks.CODEC.listOf().xmap(ChargedProjectiles::of, ChargedProjectiles::getItems);

    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public static ChargedProjectiles of(List<ItemStack> items) {
        return new ChargedProjectiles(ItemStacks.copy(items));
    }

    public List<ItemStack> getItems() {
        return ItemStacks.copy(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChargedProjectiles projectiles && ItemStacks.same(items, projectiles.items);
    }

    @Override
    public int hashCode() {
        return ItemStacks.hash(items);
    }
}
