// Stand-in for Minecraft's BlockStateModel: the parts a block state is drawn with and its particle material.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.renderer.block.model.Material;
import net.minecraft.util.RandomSource;

public final class BlockStateModel {
    private final List<BlockStateModelPart> parts;
    private final Material particleMaterial;

    public BlockStateModel(List<BlockStateModelPart> parts, Material particleMaterial) {
        this.parts = List.copyOf(parts);
        this.particleMaterial = particleMaterial;
    }

    // One variant only, so the random source does not change the choice.
    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        out.addAll(parts);
    }

    public Material particleMaterial() {
        return particleMaterial;
    }
}
