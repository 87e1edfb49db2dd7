// Stand-in for Minecraft's CrossCollisionBlock: a post with arms to the sides it connects to (fences, bars).
package net.minecraft.world.level.block;

import java.util.Map;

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

public abstract class CrossCollisionBlock extends Block implements SimpleWaterloggedBlock {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    private final VoxelShape post;
    private final Map<Direction, VoxelShape> arms;

    // post: the centre piece; northArm: the arm towards north (rotated for the other sides).
    protected CrossCollisionBlock(BlockBehaviour.Properties properties, VoxelShape post, VoxelShape northArm) {
        super(properties);
        this.post = post;
        this.arms = Shapes.rotateHorizontal(northArm);
    }

    public static BooleanProperty property(Direction side) {
        return switch (side) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> throw new IllegalArgumentException("No side property for " + side);
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, WATERLOGGED);
    }

    /**
     * This stub overrides only the outline shape. Minecraft's CrossCollisionBlock also keeps
     * separate collision shapes, and a fence's collision shape is taller than its outline.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = post;
        for (Direction side : SIDES) if (state.getValue(property(side))) shape = Shapes.or(shape, arms.get(side));
        return shape;
    }

    // Whether it reaches out to the neighbour (seen from this block, the neighbour's face `face` touches it).
    protected abstract boolean connectsTo(BlockState neighbour, boolean sturdyFace);

    private BlockState connect(BlockState state, BlockGetter level, BlockPos pos) {
        for (Direction side : SIDES) {
            BlockPos next = neighbour(pos, side);
            BlockState neighbour = level.getBlockState(next);
            state = state.setValue(property(side), connectsTo(neighbour, neighbour.isFaceSturdy(level, next, side.getOpposite())));
        }
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connect(defaultBlockState(), context.getLevel(), context.getClickedPos())
                .setValue(WATERLOGGED, SimpleWaterloggedBlock.placedInWater(context));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighbourPos, BlockState neighbourState) {
        SimpleWaterloggedBlock.keepFlowing(state, level, pos);
        if (direction == Direction.UP || direction == Direction.DOWN) return state;
        return state.setValue(property(direction),
                connectsTo(neighbourState, neighbourState.isFaceSturdy(level, neighbourPos, direction.getOpposite())));
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return SimpleWaterloggedBlock.fluidOf(state);
    }
}
