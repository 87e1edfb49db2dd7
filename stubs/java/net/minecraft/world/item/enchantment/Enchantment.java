// Stand-in for Minecraft's Enchantment: its maximum level, the items it applies to (by item id) and its
// exclusive group (two enchantments of one group do not combine).
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class Enchantment {
    private final int maxLevel;
    private final Predicate<Identifier> supportedItems;
    private final String exclusiveGroup;

    public Enchantment(int maxLevel, Predicate<Identifier> supportedItems, String exclusiveGroup) {
        this.maxLevel = maxLevel;
        this.supportedItems = supportedItems;
        this.exclusiveGroup = exclusiveGroup;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMinLevel() {
        return 1;
    }

    public boolean canEnchant(ItemStack stack) {
        return !stack.isEmpty() && supportedItems.test(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Here a conflict means a shared group. Minecraft checks each enchantment's own exclusive set.
     */
    public static boolean areCompatible(Holder<Enchantment> first, Holder<Enchantment> second) {
        if (first.value() == second.value()) return false;
        String group = first.value().exclusiveGroup;
        return group == null || !group.equals(second.value().exclusiveGroup);
    }
}
