// Stand-in generator for the nether: a netherrack floor and ceiling around a cavern with a lava sea.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NetherGenerator extends ChunkGenerator {
    private static final int LAVA_LEVEL = 32;
    private static final int ROOF = 127;

    public NetherGenerator() {
        // Every position reports nether wastes here, while Minecraft's nether has several biomes.
        super(new BiomeSource() {
            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                return Biomes.holder(Biomes.NETHER_WASTES);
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
        return LAVA_LEVEL;
    }

    private static int floor(int x, int z, Climate.Sampler sampler) {
        return LAVA_LEVEL + (int) Math.floor(sampler.hills(x, z) * 10.0);
    }

    private static int ceiling(int x, int z, Climate.Sampler sampler) {
        return 96 + (int) Math.floor(sampler.erosion(x, z) * 12.0);
    }

    @Override
    public BlockState getGeneratedState(int x, int y, int z, RandomState random) {
        Climate.Sampler sampler = random.sampler();
        if (y < getMinY() || y > ROOF) return Blocks.AIR.defaultBlockState();
        if (y <= floor(x, z, sampler) || y >= ceiling(x, z, sampler)) return Blocks.NETHERRACK.defaultBlockState();
        return y < LAVA_LEVEL ? Blocks.LAVA.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getGeneratedTop(int x, int z, RandomState random) {
        return ROOF;
    }
}
