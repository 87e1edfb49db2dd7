/*
 * Defines a block whose only state is a horizontal facing, turned at placement so that its front
 * looks back at the player who placed it.
 */
package ru.elrirel.terminal;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** Terminal facing the placing player; its use is handled by the services' block events. */
public final class TerminalBlock extends HorizontalDirectionalBlock {
    /**
     * simpleCodec builds the block from its properties alone, which is all this block takes.
     */
    public static final MapCodec<TerminalBlock> CODEC = simpleCodec(TerminalBlock::new);

    public TerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the player looks, and its opposite turns the front
        // toward them: a player looking north gets a terminal facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * FACING must be in the state definition, or setting it in the constructor and at placement
     * fails.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
}
