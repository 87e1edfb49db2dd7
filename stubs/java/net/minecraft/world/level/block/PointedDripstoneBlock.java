// Stand-in for Minecraft's PointedDripstoneBlock: a dripstone spike pointing up or down (TIP_DIRECTION).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PointedDripstoneBlock extends Block implements SimpleWaterloggedBlock {
    public static final EnumProperty<Direction> TIP_DIRECTION = BlockStateProperties.VERTICAL_DIRECTION;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Minecraft's block also has a THICKNESS property with a shape for each thickness. This stub
     * keeps one shape for all.
     */
    private static final VoxelShape SHAPE = box(4, 0, 4, 12, 16, 12);

    public PointedDripstoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TIP_DIRECTION, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    // Held by the block opposite its tip.
    @Override
    protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        Direction tip = state.getValue(TIP_DIRECTION);
        BlockPos base = neighbour(pos, tip.getOpposite());
        BlockState support = level.getBlockState(base);
        return support.isFaceSturdy(level, base, tip) || support.is(this) && support.getValue(TIP_DIRECTION) == tip;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction tip = context.getClickedFace() == Direction.DOWN ? Direction.DOWN : Direction.UP;
        BlockState state = defaultBlockState().setValue(TIP_DIRECTION, tip).setValue(WATERLOGGED, SimpleWaterloggedBlock.placedInWater(context));
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighbourPos, BlockState neighbourState) {
        SimpleWaterloggedBlock.keepFlowing(state, level, pos);
        // Minecraft schedules a tick instead, after which a hanging spike falls as a falling block
        // and a standing one breaks. Here it just turns to air.
        return direction == state.getValue(TIP_DIRECTION).getOpposite() && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return SimpleWaterloggedBlock.fluidOf(state);
    }
}
