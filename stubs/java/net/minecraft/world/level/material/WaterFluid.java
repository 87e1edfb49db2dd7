// Stand-in for Minecraft's WaterFluid: still (source) and flowing water.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class WaterFluid extends FlowingFluid {
    private final boolean source;

    WaterFluid(boolean source) {
        this.source = source;
    }

    @Override
    public Fluid getSource() {
        return Fluids.WATER;
    }

    @Override
    public Fluid getFlowing() {
        return Fluids.FLOWING_WATER;
    }

    @Override
    protected int getDropOff() {
        return 1;
    }

    /**
     * Always true here, while the game follows the water source conversion game rule.
     */
    @Override
    protected boolean canConvertToSource() {
        return true;
    }

    @Override
    protected Block getLegacyBlock() {
        return Blocks.WATER;
    }

    @Override
    public String toString() {
        return source ? "minecraft:water" : "minecraft:flowing_water";
    }
}
