// Stand-in for Minecraft's StatType: a family of statistics, one per value of a registry (items crafted, ...).
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public final class StatType<T> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

    public StatType(Registry<T> registry) {
        this.registry = registry;
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    /** The statistic of one value; the same object every time. */
    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, key -> new Stat<>(this, key));
    }

    public boolean contains(T value) {
        return stats.containsKey(value);
    }

    @Override
    public String toString() {
        Object id = net.minecraft.core.registries.BuiltInRegistries.STAT_TYPE.getKey(this);
        return id == null ? "StatType" : id.toString();
    }
}
