// Stand-in for Minecraft's FallingBlock: sand and gravel start to fall (as a FallingBlockEntity) when the block
// below them is free, checked on a tick scheduled when they are placed or a neighbour changes.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected int getDelayAfterPlace() {
        return 2;
    }

    public static boolean isFree(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        level.scheduleTick(pos, this, getDelayAfterPlace());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighbourPos, BlockState neighbourState) {
        level.scheduleTick(pos, this, getDelayAfterPlace());
        return state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos below = neighbour(pos, Direction.DOWN);
        // Minecraft compares this block's own Y, not the one below, with the minimum, so blocks on
        // the lowest layer can fall there.
        if (below.getY() >= level.getMinY() && isFree(level.getBlockState(below))) {
            FallingBlockEntity.fall(level, pos, state);
        }
    }
}
