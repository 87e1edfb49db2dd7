// Stand-in for Minecraft's ChainBlock: a thin chain along an axis; may hold water.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Gives the chain its axis and a 3-pixel-thick box along it; unlike Minecraft's chain, it sets no
 * waterlogging on placement and schedules no water tick.
 */
public class ChainBlock extends RotatedPillarBlock implements SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public ChainBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(AXIS)) {
            case X -> box(0, 6.5, 6.5, 16, 9.5, 9.5);
            case Y -> box(6.5, 0, 6.5, 9.5, 16, 9.5);
            case Z -> box(6.5, 6.5, 0, 9.5, 9.5, 16);
        };
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return SimpleWaterloggedBlock.fluidOf(state);
    }
}
