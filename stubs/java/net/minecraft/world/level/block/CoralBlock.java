// Stand-in for Minecraft's CoralBlock: a living coral block, which dies (turns into deadBlock) out of water.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike Minecraft's, this stub never dies out of water.
 */
public class CoralBlock extends Block {
    protected final Block deadBlock;

    public CoralBlock(Block deadBlock, BlockBehaviour.Properties properties) {
        super(properties);
        this.deadBlock = deadBlock;
    }
}
