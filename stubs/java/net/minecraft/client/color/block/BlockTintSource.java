// Stand-in for Minecraft's BlockTintSource: what colours a tinted face of a block at a place.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    // The RGB tint of the block at that position.
    int colorInWorld(BlockState state, BlockGetter level, BlockPos pos);
}
