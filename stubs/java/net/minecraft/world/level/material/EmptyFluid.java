// Stand-in for Minecraft's EmptyFluid: no fluid.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class EmptyFluid extends Fluid {
    EmptyFluid() {
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        return "minecraft:empty";
    }
}
