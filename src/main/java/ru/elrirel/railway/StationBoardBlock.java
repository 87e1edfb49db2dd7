package ru.elrirel.railway;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** Station board placed by the station structure; its block entity holds the text drawn on the facing side. */
public final class StationBoardBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<StationBoardBlock> CODEC = simpleCodec(StationBoardBlock::new);

    public StationBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new StationBoardBlockEntity(pos, state); }
}
