// Stand-in for Minecraft's ModelManager: the client's baked block and fluid models.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;

public class ModelManager {
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();
    private final FluidStateModelSet fluidStateModels = new FluidStateModelSet(blockStateModels);

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }

    public FluidStateModelSet getFluidStateModelSet() {
        return fluidStateModels;
    }
}
