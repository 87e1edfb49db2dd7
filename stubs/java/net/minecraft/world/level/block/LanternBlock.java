// Stand-in for Minecraft's LanternBlock: a lantern standing on the block below or HANGING from the one above.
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
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LanternBlock extends Block implements SimpleWaterloggedBlock {
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final VoxelShape STANDING = Shapes.or(box(5, 0, 5, 11, 7, 11), box(6, 7, 6, 10, 9, 10));
    private static final VoxelShape HANGING_SHAPE = Shapes.or(box(5, 1, 5, 11, 8, 11), box(6, 8, 6, 10, 10, 10));

    public LanternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HANGING, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(HANGING) ? HANGING_SHAPE : STANDING;
    }

    private static Direction supportSide(BlockState state) {
        return state.getValue(HANGING) ? Direction.UP : Direction.DOWN;
    }

    @Override
    protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        Direction side = supportSide(state);
        BlockPos support = neighbour(pos, side);
        // Minecraft only needs the centre of the face to hold, so a lantern can also stand on a
        // fence or hang below one. Here a sturdy face is checked, and an iron chain above is the
        // one exception.
        return level.getBlockState(support).isFaceSturdy(level, support, side.getOpposite())
                || side == Direction.UP && level.getBlockState(support).is(Blocks.IRON_CHAIN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        boolean water = SimpleWaterloggedBlock.placedInWater(context);
        for (boolean hanging : new boolean[] {context.getClickedFace() == Direction.DOWN, context.getClickedFace() != Direction.DOWN}) {
            BlockState state = defaultBlockState().setValue(HANGING, hanging).setValue(WATERLOGGED, water);
            if (state.canSurvive(context.getLevel(), context.getClickedPos())) return state;
        }
        return null;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighbourPos, BlockState neighbourState) {
        SimpleWaterloggedBlock.keepFlowing(state, level, pos);
        return direction == supportSide(state) && !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return SimpleWaterloggedBlock.fluidOf(state);
    }
}
