// Stand-in for Minecraft's FenceBlock: a fence post joining other fences and solid sides.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(BlockBehaviour.Properties properties) {
        super(properties, box(6, 0, 6, 10, 16, 10), box(7, 6, 0, 9, 15, 6));
    }

    @Override
    protected boolean connectsTo(BlockState neighbour, boolean sturdyFace) {
        // Unlike Minecraft, fence gates never join here.
        return neighbour.getBlock() instanceof FenceBlock || sturdyFace && !(neighbour.getBlock() instanceof LeavesBlock);
    }
}
