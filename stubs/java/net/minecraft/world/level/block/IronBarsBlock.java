// Stand-in for Minecraft's IronBarsBlock: bars (and glass panes) joining each other, walls and solid sides.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(BlockBehaviour.Properties properties) {
        super(properties, box(7, 0, 7, 9, 16, 9), box(7, 0, 0, 9, 16, 7));
    }

    @Override
    protected boolean connectsTo(BlockState neighbour, boolean sturdyFace) {
        return neighbour.getBlock() instanceof IronBarsBlock || neighbour.getBlock() instanceof WallBlock
                || sturdyFace && !(neighbour.getBlock() instanceof LeavesBlock);
    }
}
