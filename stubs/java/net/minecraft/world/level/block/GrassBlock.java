// Stand-in for Minecraft's GrassBlock: dirt with grass; SNOWY when snow lies on it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class GrassBlock extends Block {
    public static final BooleanProperty SNOWY = BlockStateProperties.SNOWY;

    public GrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SNOWY);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighbourPos, BlockState neighbourState) {
        // Only snow layers and powder snow count here. Minecraft checks the snow tag, which also
        // holds the full snow block.
        return direction == Direction.UP ? state.setValue(SNOWY, neighbourState.is(Blocks.SNOW) || neighbourState.is(Blocks.POWDER_SNOW)) : state;
    }
}
