// Stand-in for Minecraft's ServerStatsCounter: a player's statistics on the server, saved as JSON
// ({"stats": {"minecraft:crafted": {"minecraft:torch": 4}}}).
package net.minecraft.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Unlike Minecraft's, this counter is not tied to a stats file and keeps no set of changed
 * statistics to send to the client.
 */
public class ServerStatsCounter extends StatsCounter {
    public String toJson() {
        Map<String, JsonObject> groups = new TreeMap<>();
        for (Entry entry : entries()) {
            Identifier type = BuiltInRegistries.STAT_TYPE.getKey(entry.stat.getType());
            Identifier value = key(entry.stat);
            if (type == null || value == null) continue;
            groups.computeIfAbsent(type.toString(), key -> new JsonObject()).addProperty(value.toString(), entry.value);
        }
        JsonObject stats = new JsonObject();
        groups.forEach(stats::add);
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        return root.toString();
    }

    /** Reads what toJson wrote; unknown types or values are skipped. */
    public void parseLocal(String json) {
        stats.clear();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (!root.has("stats")) return;
        for (var group : root.getAsJsonObject("stats").entrySet()) {
            StatType<?> type = BuiltInRegistries.STAT_TYPE.getValue(Identifier.parse(group.getKey()));
            if (type == null) continue;
            for (var value : group.getValue().getAsJsonObject().entrySet()) {
                Stat<?> stat = stat(type, Identifier.parse(value.getKey()));
                if (stat != null) stats.put(stat, value.getValue().getAsInt());
            }
        }
    }

    private record Entry(Stat<?> stat, int value) {
    }

    private Iterable<Entry> entries() {
        return stats.object2IntEntrySet().stream().map(entry -> new Entry(entry.getKey(), entry.getIntValue())).toList();
    }

    private static <T> Identifier key(Stat<T> stat) {
        return stat.getType().getRegistry().getKey(stat.getValue());
    }

    private static <T> Stat<T> stat(StatType<T> type, Identifier id) {
        T value = type.getRegistry().getOptional(id).orElse(null);
        return value == null ? null : type.get(value);
    }
}
