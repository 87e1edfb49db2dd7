// Stand-in for Minecraft's Stats: the statistic types the mod reads, registered in BuiltInRegistries.STAT_TYPE.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<Item> ITEM_CRAFTED = register("crafted", BuiltInRegistries.ITEM);

    private Stats() {
    }

    private static <T> StatType<T> register(String name, Registry<T> registry) {
        return Registry.register(BuiltInRegistries.STAT_TYPE, Identifier.withDefaultNamespace(name), new StatType<>(registry));
    }
}
