// Stand-in for Minecraft's BlockModelResolver: looks up a block state's model and puts it into a render state.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockModelResolver {
    private final BlockStateModelSet models;

    public BlockModelResolver(BlockStateModelSet models) {
        this.models = models;
    }

    public void update(BlockModelRenderState target, BlockState state, BlockDisplayContext context) {
        target.set(state, models.get(state));
    }
}
