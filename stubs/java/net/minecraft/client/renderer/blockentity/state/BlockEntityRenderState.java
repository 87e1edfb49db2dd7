// Stand-in for Minecraft's BlockEntityRenderState: what a block entity renderer knows about its block this frame.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.LightCoords;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState;
    public int lightCoords = LightCoords.FULL_BRIGHT;
    public ModelFeatureRenderer.CrumblingOverlay breakProgress;
}
