// Stand-in for Minecraft's WallBlock: a wall post (UP) with sides joining walls, bars and solid sides.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class WallBlock extends CrossCollisionBlock {
    public static final BooleanProperty UP = BlockStateProperties.UP;

    public WallBlock(BlockBehaviour.Properties properties) {
        super(properties, box(4, 0, 4, 12, 16, 12), box(5, 0, 0, 11, 14, 8));
        registerDefaultState(defaultBlockState().setValue(UP, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(UP);
    }

    @Override
    protected boolean connectsTo(BlockState neighbour, boolean sturdyFace) {
        // Fence gates never join here, and leaves are the only sturdy block turned away, while
        // Minecraft's walls join fence gates turned along the wall and also refuse blocks such as
        // barriers, pumpkins and shulker boxes.
        return neighbour.getBlock() instanceof WallBlock || neighbour.getBlock() instanceof IronBarsBlock
                || sturdyFace && !(neighbour.getBlock() instanceof LeavesBlock);
    }

    // The post shows unless the wall runs straight through (two opposite sides only).
    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighbourPos, BlockState neighbourState) {
        BlockState next = super.updateShape(state, level, pos, direction, neighbourPos, neighbourState);
        boolean ns = next.getValue(NORTH) && next.getValue(SOUTH) && !next.getValue(EAST) && !next.getValue(WEST);
        boolean ew = next.getValue(EAST) && next.getValue(WEST) && !next.getValue(NORTH) && !next.getValue(SOUTH);
        return next.setValue(UP, !(ns || ew) || level.getBlockState(neighbour(pos, Direction.UP)).isFaceSturdy(level, neighbour(pos, Direction.UP), Direction.DOWN));
    }
}
