/*
 * Defines a block with a bearing property of four values (0 to 3). The superclass constructor
 * calls createBlockStateDefinition to add that property, and this constructor then sets 0 as the
 * default.
 */
package ru.elrirel.expedition;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class ObservatoryLensBlock extends Block {
    public static final IntegerProperty BEARING = IntegerProperty.create("bearing", 0, 3);

    public ObservatoryLensBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(BEARING, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BEARING);
    }
}
