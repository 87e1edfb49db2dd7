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

    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8F, 0.4F);
    public static final ResourceKey<Biome> FOREST = register("forest", 0.7F, 0.8F);
    public static final ResourceKey<Biome> TAIGA = register("taiga", 0.25F, 0.8F);
    public static final ResourceKey<Biome> STONY_PEAKS = register("stony_peaks", 1.0F, 0.3F);
    public static final ResourceKey<Biome> BEACH = register("beach", 0.8F, 0.4F);
    public static final ResourceKey<Biome> RIVER = register("river", 0.5F, 0.5F);
    public static final ResourceKey<Biome> OCEAN = register("ocean", 0.5F, 0.5F);
    public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes", 2.0F, 0.0F);
    public static final ResourceKey<Biome> THE_VOID = register("the_void", 0.5F, 0.5F);

    private Biomes() {
    }

    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        Holder<Biome> holder = HOLDERS.get(key);
        if (holder == null) throw new IllegalArgumentException("Unknown biome " + key);
        return holder;
    }

    private static ResourceKey<Biome> register(String name, float temperature, float downfall) {
        Registry<Biome> registry = BuiltInRegistries.registry(Registries.BIOME);
        Holder.Reference<Biome> holder = Registry.registerForHolder(registry, Identifier.withDefaultNamespace(name),
                new Biome(temperature, downfall));
        HOLDERS.put(holder.key(), holder);
        return holder.key();
    }
}
