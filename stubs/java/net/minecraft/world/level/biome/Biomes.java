// Stand-in for Minecraft's Biomes: the biomes the stand-in generator places, registered under Registries.BIOME.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = new LinkedHashMap<>();

    public static final ResourceKey<Biome> PLAINS = register("plains");
    public static final ResourceKey<Biome> FOREST = register("forest");
    public static final ResourceKey<Biome> TAIGA = register("taiga");
    public static final ResourceKey<Biome> STONY_PEAKS = register("stony_peaks");
    public static final ResourceKey<Biome> BEACH = register("beach");
    public static final ResourceKey<Biome> RIVER = register("river");
    public static final ResourceKey<Biome> OCEAN = register("ocean");
    public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes");
    public static final ResourceKey<Biome> THE_VOID = register("the_void");

    private Biomes() {
    }

    /**
     * Minecraft's Biomes holds only keys, and biomes come from data in a dynamic registry. This
     * stub instead creates and registers a holder for each key when the class loads, and throws
     * for a key it never registered.
     */
    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        Holder<Biome> holder = HOLDERS.get(key);
        if (holder == null) throw new IllegalArgumentException("Unknown biome " + key);
        return holder;
    }

    private static ResourceKey<Biome> register(String name) {
        Registry<Biome> registry = BuiltInRegistries.registry(Registries.BIOME);
        Holder.Reference<Biome> holder = Registry.registerForHolder(registry, Identifier.withDefaultNamespace(name),
                new Biome());
        HOLDERS.put(holder.key(), holder);
        return holder.key();
    }
}
