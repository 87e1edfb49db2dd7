// Stand-in for Minecraft's GrowingPlantHeadBlock: the growing end of a plant (kelp, cave vines), with an AGE.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft, this head never grows with AGE and never becomes body when more plant is
 * placed ahead.
 */
public class GrowingPlantHeadBlock extends GrowingPlantBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_25;
    private final Supplier<Block> body;

    public GrowingPlantHeadBlock(BlockBehaviour.Properties properties, Direction growthDirection, VoxelShape shape,
                                 boolean submerged, Supplier<Block> body) {
        super(properties, growthDirection, shape, submerged);
        this.body = body;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    @Override
    protected GrowingPlantHeadBlock getHeadBlock() {
        return this;
    }

    @Override
    protected Block getBodyBlock() {
        return body.get();
    }
}
