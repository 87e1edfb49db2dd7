// Stand-in for Minecraft's TorchBlock: a torch standing on the block below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TorchBlock extends Block {
    private static final VoxelShape SHAPE = box(6, 0, 6, 10, 10, 10);

    public TorchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        BlockPos below = neighbour(pos, Direction.DOWN);
        // A full sturdy top face is required here, while Minecraft's torches need only centre
        // support, so they can also stand on fences and walls.
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    // The side whose change may take the support away.
    protected Direction supportSide(BlockState state) {
        return Direction.DOWN;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighbourPos, BlockState neighbourState) {
        return direction == supportSide(state) && !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }
}
