// Stand-in for Minecraft's ScaffoldingBlock: scaffolding holds up to STABILITY_MAX_DISTANCE - 1 blocks sideways
// from a supported one; DISTANCE counts the steps, BOTTOM marks a piece hanging without scaffolding below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ScaffoldingBlock extends Block implements SimpleWaterloggedBlock {
    public static final int STABILITY_MAX_DISTANCE = 7;
    public static final IntegerProperty DISTANCE = BlockStateProperties.STABILITY_DISTANCE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final BooleanProperty BOTTOM = BlockStateProperties.BOTTOM;
    private static final VoxelShape COLLISION = Shapes.or(box(0, 14, 0, 16, 16, 16),
            box(0, 0, 0, 2, 16, 2), box(14, 0, 0, 16, 16, 2), box(0, 0, 14, 2, 16, 16), box(14, 0, 14, 16, 16, 16));

    public ScaffoldingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(DISTANCE, STABILITY_MAX_DISTANCE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DISTANCE, WATERLOGGED, BOTTOM);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape holds whatever the context, whereas Minecraft's scaffolding gives its
        // solid top only to an entity standing above it and otherwise lets entities pass inside to
        // climb.
        return COLLISION;
    }

    // Steps to the nearest supported scaffolding: 0 on a sturdy block or on scaffolding standing on one.
    public static int getDistance(BlockGetter level, BlockPos pos) {
        BlockPos belowPos = neighbour(pos, Direction.DOWN);
        BlockState below = level.getBlockState(belowPos);
        int distance = STABILITY_MAX_DISTANCE;
        if (below.is(Blocks.SCAFFOLDING)) {
            distance = below.getValue(DISTANCE);
        } else if (below.isFaceSturdy(level, belowPos, Direction.UP)) {
            return 0;
        }
        for (Direction direction : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockState side = level.getBlockState(neighbour(pos, direction));
            if (side.is(Blocks.SCAFFOLDING)) {
                distance = Math.min(distance, side.getValue(DISTANCE) + 1);
                if (distance == 1) break;
            }
        }
        return distance;
    }

    private static boolean isBottom(BlockGetter level, BlockPos pos, int distance) {
        return distance > 0 && !level.getBlockState(neighbour(pos, Direction.DOWN)).is(Blocks.SCAFFOLDING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        int distance = getDistance(context.getLevel(), pos);
        return defaultBlockState().setValue(DISTANCE, distance).setValue(BOTTOM, isBottom(context.getLevel(), pos, distance))
                .setValue(WATERLOGGED, SimpleWaterloggedBlock.placedInWater(context));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // The tick is scheduled on every side here, while Minecraft schedules it only when the
        // level is not client side.
        level.scheduleTick(pos, this, 1);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighbourPos, BlockState neighbourState) {
        SimpleWaterloggedBlock.keepFlowing(state, level, pos);
        level.scheduleTick(pos, this, 1);
        return state;
    }

    // Too far from support: the piece comes down; otherwise its distance is brought up to date.
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int distance = getDistance(level, pos);
        BlockState next = state.setValue(DISTANCE, distance).setValue(BOTTOM, isBottom(level, pos, distance));
        if (distance == STABILITY_MAX_DISTANCE) {
            // This always breaks the block in place, while Minecraft lets scaffolding whose stored
            // distance was already STABILITY_MAX_DISTANCE drop as a falling block instead.
            level.destroyBlock(pos, true);
        } else if (next != state) {
            level.setBlock(pos, next, Block.UPDATE_ALL);
        }
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return SimpleWaterloggedBlock.fluidOf(state);
    }
}
