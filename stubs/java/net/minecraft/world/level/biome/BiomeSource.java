// Stand-in for Minecraft's BiomeSource: which biome lies at a quarter-block (4x4x4) cell.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    // Coordinates are in quarter units (block >> 2).
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
