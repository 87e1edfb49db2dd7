// Stand-in for Minecraft's FluidModel: the still texture of a fluid and what tints it (null: no tint).
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.model.Material;

public record FluidModel(Material stillMaterial, BlockTintSource tintSource) {
}
