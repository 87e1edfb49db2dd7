/*
 * Holds the per-world railway configuration (on or off, station spacing, blocks per tick and a
 * restoration recipe keyed by item path), kept as pretty-printed JSON under the world folder. load
 * writes the defaults the first time, parses the file with Gson and rejects recipe keys that are
 * not registered items.
 */
package ru.elrirel.railway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public record RailwaySettings(boolean enabled, int spacing, int blocksPerTick,
        Map<String, Restoration.Material> recipe) {
    /**
     * Spacing must be 512 to 6000 and blocksPerTick 64 to 8192, and the recipe must be non-empty.
     * The stored recipe is then the one Restoration.empty builds from it.
     */
    public RailwaySettings {
        if (spacing < 512 || spacing > 6000 || blocksPerTick < 64 || blocksPerTick > 8192
                || recipe == null || recipe.isEmpty()) {
            throw new IllegalArgumentException("Invalid railway settings");
        }
        recipe = Restoration.empty(recipe).recipe();
    }

    public static RailwaySettings defaults() {
        return new RailwaySettings(true, 4000, 1024, Map.of(
                "cobblestone", new Restoration.Material(4096, 1),
                "spruce_log", new Restoration.Material(1024, 4),
                "iron_ingot", new Restoration.Material(1024, 16),
                "copper_ingot", new Restoration.Material(256, 8),
                "glass", new Restoration.Material(256, 2),
                "gold_ingot", new Restoration.Material(64, 64),
                "diamond", new Restoration.Material(16, 256)));
    }

    /**
     * CREATE_NEW makes the write fail rather than overwrite if the file appears after the
     * existence check. An empty file parses to null and is reported as an IOException.
     */
    public static RailwaySettings load(Path world) throws IOException {
        Path path = world.resolve("elrirel/railway-settings.json");
        Gson json = new GsonBuilder().setPrettyPrinting().create();
        if (!Files.exists(path)) {
            Files.createDirectories(path.getParent());
            Files.writeString(path, json.toJson(defaults()), StandardOpenOption.CREATE_NEW);
        }
        RailwaySettings settings = json.fromJson(Files.readString(path), RailwaySettings.class);
        if (settings == null) {
            throw new IOException("Empty railway settings");
        }
        for (String item : settings.recipe().keySet()) {
            // Keys are paths in the default namespace, so "spruce_log" is looked up as
            // minecraft:spruce_log. "air" is a registered item, so it is rejected by name.
            Identifier id = Identifier.withDefaultNamespace(item);
            if (!BuiltInRegistries.ITEM.containsKey(id) || item.equals("air")) {
                throw new IOException("Unknown railway restoration item: " + item);
            }
        }
        return settings;
    }
}
