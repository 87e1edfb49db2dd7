// Stand-in generator for an empty level (the lobby): air everywhere.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class VoidGenerator extends ChunkGenerator {
    public VoidGenerator() {
        super(new BiomeSource() {
            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                return Biomes.holder(Biomes.THE_VOID);
            }
        });
    }

    @Override
    public int getMinY() {
        return 0;
    }

    @Override
    public int getGenDepth() {
        return 256;
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    @Override
    public BlockState getGeneratedState(int x, int y, int z, RandomState random) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getGeneratedTop(int x, int z, RandomState random) {
        return getMinY() - 1;
    }
}
