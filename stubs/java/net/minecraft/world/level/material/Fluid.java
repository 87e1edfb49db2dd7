// Stand-in for Minecraft's Fluid: a fluid type (empty, water, lava; still and flowing variants).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this, 0, false);

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    // Tag membership goes by the id this fluid is registered under.
    public boolean is(TagKey<Fluid> tag) {
        Identifier id = BuiltInRegistries.FLUID.getKey(this);
        return id != null && tag.contains(id);
    }

    public boolean isEmpty() {
        return false;
    }

    // The block state standing for a fluid state (water with a level, or air).
    protected abstract BlockState createLegacyBlock(FluidState state);

    // A scheduled tick of the fluid at pos.
    protected void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState fluidState) {
    }

    public int getTickDelay() {
        return 5;
    }
}
