/*
 * A workshop block with one horizontal facing. It turns to face the player who places it, and its
 * outline is a three-box cabinet rotated to match that facing.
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

/** Single-block workshop module (metallograph, drafting board, archive) facing the placing player. */
public final class WorkshopModuleBlock extends HorizontalDirectionalBlock {
    /**
     * Rebuilds the block from its Properties; codec() returns it.
     */
    public static final MapCodec<WorkshopModuleBlock> CODEC = simpleCodec(WorkshopModuleBlock::new);

    // Module shape: cabinet, work top and back panel, rotated per facing.
    private static final Map<Direction, VoxelShape> SHAPES = Shapes.rotateHorizontal(Shapes.or(
            box(1, 0, 2, 15, 12, 14),
            box(0, 12, 1, 16, 14, 15),
            box(2, 14, 11, 14, 16, 14)));

    public WorkshopModuleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING is already in stateDefinition because createBlockStateDefinition runs during the
        // superclass constructor. NORTH is only the default until placement sets a facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the direction the player looks, so a player looking north gets
        // a block whose front points south, back toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Looks up the prebuilt shape for the state's facing, so no shape is built on each call.
        return SHAPES.get(state.getValue(FACING));
    }

    /**
     * Returns false for every pathfinding type, so mobs do not plan paths through the block.
     */
    @Override protected boolean isPathfindable(BlockState state, PathComputationType type) { return false; }
}
