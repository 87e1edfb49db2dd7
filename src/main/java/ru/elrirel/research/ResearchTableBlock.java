/*
 * Defines a one-block desk that turns toward the player who places it and uses a detailed
 * multi-box outline in place of a full cube. The facing is the only block state property.
 * Placement sets it, and getShape uses it to pick the matching rotation from a map built once.
 * Pathfinding is refused for every computation type.
 */
package ru.elrirel.research;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Single-block research desk facing the placing player. */
public final class ResearchTableBlock extends HorizontalDirectionalBlock {
    /**
     * Returned by codec(). simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<ResearchTableBlock> CODEC = simpleCodec(ResearchTableBlock::new);

    // Desk shape: four legs with braces, the table top and the items on it, rotated per facing.
    private static final Map<Direction, VoxelShape> SHAPES = Shapes.rotateHorizontal(Shapes.or(
            box(1, 0, 1, 4, 10, 4),
            box(12, 0, 1, 15, 10, 4),
            box(1, 0, 12, 4, 10, 15),
            box(12, 0, 12, 15, 10, 15),
            box(4, 3, 2, 12, 5, 3),
            box(2, 3, 4, 3, 5, 12),
            box(13, 3, 4, 14, 5, 12),
            box(0, 9, 0, 16, 11, 16),
            box(3, 11, 2, 12, 11.5, 11),
            box(1, 11, 13, 15, 13, 16),
            box(1, 11, 9, 4, 12, 13),
            box(12, 11, 10, 15, 13, 13),
            box(1.5, 11, 2, 3.5, 12, 4),
            box(2, 12, 2.5, 3, 13.5, 3.5),
            box(12.5, 11, 12, 13.5, 16, 13),
            box(8, 15, 12, 13, 16, 13),
            box(7, 14.5, 8, 10, 15.5, 9),
            box(7, 11.5, 8, 10, 12.5, 9),
            box(7, 12.5, 8, 8, 14.5, 9),
            box(9, 12.5, 8, 10, 14.5, 9),
            box(8, 12.5, 8.25, 9, 14.5, 8.75)));

    /**
     * NORTH is the facing for any state that is created without a placement context.
     */
    public ResearchTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    /**
     * The player's horizontal look direction is reversed, so the front of the desk faces the
     * person placing it. For example, a player looking east gets a desk facing west.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * FACING has to be added here. Otherwise setting it in the constructor and at placement would
     * fail, because the state would lack that property.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    /**
     * This is a lookup into the precomputed rotations, so no shape is built per call.
     */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    /**
     * Returns false for land, water and air alike, so mobs never plan routes through the desk.
     */
    @Override protected boolean isPathfindable(BlockState state, PathComputationType type) { return false; }
}
