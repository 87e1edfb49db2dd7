// Stand-in generator part: the height and biome of an overworld column, from the seeded climate noise.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

public final class OverworldShape {
    public static final int SEA_LEVEL = 63;

    private OverworldShape() {
    }

    // The top solid block of a column and its biome.
    public record Column(int height, ResourceKey<Biome> biome) {
    }

    public static Column at(Climate.Sampler sampler, int x, int z) {
        double continent = sampler.continentalness(x, z);
        if (continent < -0.25) {
            // Ocean floor sinks with distance from the coast.
            int floor = (int) Math.floor(SEA_LEVEL + (continent + 0.25) * 40.0 + sampler.hills(x, z) * 2.0);
            return new Column(Math.max(floor, 30), Biomes.OCEAN);
        }
        double inland = clamp((continent + 0.15) / 0.3);
        double height = SEA_LEVEL + (continent + 0.25) * 24.0 + sampler.hills(x, z) * 6.0 * inland;
        double erosion = sampler.erosion(x, z);
        boolean mountain = erosion > 0.4 && continent > 0.05;
        if (mountain) height += (erosion - 0.4) * 180.0 * clamp(continent * 4.0);
        double river = Math.abs(sampler.river(x, z));
        if (!mountain && river < 0.035) {
            // Rivers cut below sea level so that they fill with water.
            height = Math.min(height, 58.0 + river / 0.035 * 4.0);
            return new Column((int) Math.floor(height), Biomes.RIVER);
        }
        int top = (int) Math.floor(height);
        if (continent < -0.2 && top <= SEA_LEVEL + 1) return new Column(top, Biomes.BEACH);
        if (mountain && erosion > 0.45) return new Column(top, Biomes.STONY_PEAKS);
        if (sampler.temperature(x, z) < -0.15) return new Column(top, Biomes.TAIGA);
        if (sampler.humidity(x, z) > -0.05) return new Column(top, Biomes.FOREST);
        return new Column(top, Biomes.PLAINS);
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
