/*
 * Defines a one-block vise that faces whoever places it and has an outline built from boxes for
 * its base, jaws and screw. FACING is its only state property. It is set at placement, defaults to
 * NORTH, and selects one of the shapes rotated once at class load. Pathfinding is refused for
 * every computation type.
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

/** Single-block vise facing the placing player. */
public final class ViseBlock extends HorizontalDirectionalBlock {
    /**
     * Returned by codec(). The block is recreated from its properties only.
     */
    public static final MapCodec<ViseBlock> CODEC = simpleCodec(ViseBlock::new);

    // Vise shape: base, jaws and screw, rotated per facing.
    private static final Map<Direction, VoxelShape> SHAPES = Shapes.rotateHorizontal(Shapes.or(
            box(3, 0, 6, 6, 1, 13),
            box(10, 0, 6, 13, 1, 13),
            box(4, 1, 5, 12, 3, 13),
            box(5, 3, 10, 11, 6, 13),
            box(3, 6, 10, 13, 9, 13),
            box(2, 9, 10, 14, 10, 13),
            box(3, 5, 5, 13, 8, 8),
            box(2, 8, 5, 14, 9, 8),
            box(5, 3, 6, 11, 5, 11),
            box(7, 4, 2, 9, 6, 11),
            box(5, 3, 3, 11, 7, 6),
            box(6, 3, 1, 10, 7, 3),
            box(3, 4, 0, 13, 5, 1),
            box(2, 3, 0, 4, 6, 1),
            box(12, 3, 0, 14, 6, 1)));

    /**
     * Every state starts facing NORTH until placement picks a direction.
     */
    public ViseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    /**
     * Reversing the player's horizontal direction turns the vise toward them. For example, a
     * player looking south gets a vise facing north.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * FACING must be registered here for the setValue calls in the constructor and at placement to
     * succeed.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    /**
     * Picks the rotated shape for the current facing from the map built once.
     */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    /**
     * Returns false for every pathfinding type, so the vise is treated as impassable.
     */
    @Override protected boolean isPathfindable(BlockState state, PathComputationType type) { return false; }
}
