// Stand-in for Minecraft's LavaFluid: still (source) and flowing lava; spreads less far and slower than water.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class LavaFluid extends FlowingFluid {
    private final boolean source;

    LavaFluid(boolean source) {
        this.source = source;
    }

    @Override
    public Fluid getSource() {
        return Fluids.LAVA;
    }

    @Override
    public Fluid getFlowing() {
        return Fluids.FLOWING_LAVA;
    }

    /**
     * These values are fixed here, while the game's lava drops by 1 per block and ticks every 10
     * in the Nether.
     */
    @Override
    protected int getDropOff() {
        return 2;
    }

    @Override
    protected boolean canConvertToSource() {
        return false;
    }

    @Override
    protected Block getLegacyBlock() {
        return Blocks.LAVA;
    }

    @Override
    public int getTickDelay() {
        return 30;
    }

    @Override
    public String toString() {
        return source ? "minecraft:lava" : "minecraft:flowing_lava";
    }
}
