// Stand-in for Minecraft's BlockInput: the block state a command puts into the level.
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public record BlockInput(BlockState state) {
    public BlockState getState() {
        return state;
    }

    public boolean place(ServerLevel level, BlockPos pos, int flags) {
        // Unlike Minecraft, neither a neighbour shape update nor block entity data is applied
        // here.
        return level.setBlock(pos, state, flags);
    }
}
