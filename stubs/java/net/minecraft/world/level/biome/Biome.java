// Stand-in for Minecraft's Biome: a named climate of the generated world.
package net.minecraft.world.level.biome;

// Its identity is its key in Registries.BIOME; the tags (BiomeTags) go by that key.
public class Biome {
}
