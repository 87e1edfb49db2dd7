// Stand-in for Minecraft's ChunkGenerator: the blocks a level has before anyone changes them.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    private final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract int getMinY();

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    // The generated block at a position; the same for the same seed every time.
    public abstract BlockState getGeneratedState(int x, int y, int z, RandomState random);

    // The highest generated non-air block of a column (getMinY() - 1 when there is none).
    public abstract int getGeneratedTop(int x, int z, RandomState random);

    // The first free row above the generated column that counts for the heightmap kind.
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Minecraft leaves getBaseHeight abstract; this stub scans down from getGeneratedTop.
        for (int y = getGeneratedTop(x, z, random); y >= getMinY(); y--) {
            if (type.isOpaque().test(getGeneratedState(x, y, z, random))) return y + 1;
        }
        return getMinY();
    }
}
