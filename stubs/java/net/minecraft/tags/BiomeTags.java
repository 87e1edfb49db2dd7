// Stand-in for Minecraft's BiomeTags: biome tags, filled from vanilla biome ids by name rules.
package net.minecraft.tags;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

/**
 * Membership comes from rules on minecraft biome ids rather than from data-pack tag files, so
 * modded biomes never match and a data pack cannot change these tags.
 */
public final class BiomeTags {
    public static final TagKey<Biome> IS_FOREST = create("is_forest",
            path -> path.contains("forest") || path.equals("grove") || path.equals("pale_garden"));
    public static final TagKey<Biome> IS_TAIGA = create("is_taiga", path -> path.contains("taiga"));
    public static final TagKey<Biome> IS_OCEAN = create("is_ocean", path -> path.endsWith("ocean"));
    public static final TagKey<Biome> IS_RIVER = create("is_river", path -> path.endsWith("river"));
    public static final TagKey<Biome> IS_MOUNTAIN = create("is_mountain", Set.of("meadow", "frozen_peaks", "jagged_peaks",
            "stony_peaks", "snowy_slopes", "cherry_grove")::contains);

    private BiomeTags() {
    }

    private static TagKey<Biome> create(String name, Predicate<String> paths) {
        return TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name))
                .addMatching(id -> id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && paths.test(id.getPath()));
    }
}
