// Stand-in for Minecraft's ItemEnchantments: enchantments with their levels, saved as {"minecraft:sharpness": 3}.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    /**
     * Looks enchantments up by name in the built-in registry that Enchantments fills, so no
     * registry-aware ops are needed. Minecraft's enchantment codec reads the data-driven registry
     * of the world instead.
     */
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(
            Codec.lazyInitialized(() -> BuiltInRegistries.<Enchantment>registry(Registries.ENCHANTMENT).holderByNameCodec()),
            Codec.intRange(1, 255)
    ).xmap(levels -> {
        Mutable mutable = new Mutable(EMPTY);
        levels.forEach(mutable::set);
        return mutable.toImmutable();
    }, enchantments -> new java.util.LinkedHashMap<>(enchantments.enchantments));

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantments.getInt(enchantment);
    }

    public Set<Holder<Enchantment>> keySet() {
        return java.util.Collections.unmodifiableSet(enchantments.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(enchantments).object2IntEntrySet();
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEnchantments item && enchantments.equals(item.enchantments);
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + enchantments;
    }

    /** A changeable copy; levels of 0 or less remove the enchantment. */
    public static final class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

        public Mutable(ItemEnchantments start) {
            enchantments = new Object2IntLinkedOpenHashMap<>(start.enchantments);
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) enchantments.removeInt(enchantment);
            else enchantments.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) enchantments.put(enchantment, Math.max(enchantments.getInt(enchantment), Math.min(level, 255)));
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return enchantments.getInt(enchantment);
        }

        public ItemEnchantments toImmutable() {
            return enchantments.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments));
        }
    }
}
