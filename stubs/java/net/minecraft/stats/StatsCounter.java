// Stand-in for Minecraft's StatsCounter: a player's statistic values.
package net.minecraft.stats;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    protected final Object2IntMap<Stat<?>> stats = new Object2IntOpenHashMap<>();

    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }

    public void setValue(Player player, Stat<?> stat, int value) {
        stats.put(stat, value);
    }

    public int getValue(Stat<?> stat) {
        return stats.getInt(stat);
    }
}
