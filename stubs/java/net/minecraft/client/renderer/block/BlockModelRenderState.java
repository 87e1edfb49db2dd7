// Stand-in for Minecraft's BlockModelRenderState: the block model a renderer picked, submitted under a pose.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A state with no model submits nothing; parts are collected with the fixed seed 42, so the same
 * parts come back every time.
 */
public class BlockModelRenderState {
    BlockState blockState;
    BlockStateModel model;

    void set(BlockState state, BlockStateModel model) {
        this.blockState = state;
        this.model = model;
    }

    public void submit(PoseStack poses, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
        if (model == null) return;
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(42L), parts);
        collector.submitBlockModel(poses, blockState, parts, lightCoords, overlayCoords, outlineColor);
    }
}
