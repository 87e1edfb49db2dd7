// Stand-in for Minecraft's LevelAccessor: changes the blocks of a level and schedules block and fluid ticks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends BlockGetter {
    // Sets the state (flags: Block.UPDATE_*); false if nothing changed.
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    // Replaces the block with air (its fluid stays), dropping its items if asked.
    boolean destroyBlock(BlockPos pos, boolean dropBlock);

    // Runs block.tick at pos after `delay` ticks, if the block is still there.
    void scheduleTick(BlockPos pos, Block block, int delay);

    // Runs the fluid's tick at pos after `delay` ticks, if the fluid is still there.
    void scheduleTick(BlockPos pos, Fluid fluid, int delay);
}
