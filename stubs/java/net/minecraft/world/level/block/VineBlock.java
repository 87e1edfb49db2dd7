// Stand-in for Minecraft's VineBlock: vines on the sides (and ceiling, UP) of their space.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VineBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;

    public VineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(UP, NORTH, EAST, SOUTH, WEST);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = Shapes.empty();
        if (state.getValue(UP)) shape = Shapes.or(shape, box(0, 15, 0, 16, 16, 16));
        if (state.getValue(NORTH)) shape = Shapes.or(shape, box(0, 0, 0, 16, 16, 1));
        if (state.getValue(SOUTH)) shape = Shapes.or(shape, box(0, 0, 15, 16, 16, 16));
        if (state.getValue(WEST)) shape = Shapes.or(shape, box(0, 0, 0, 1, 16, 16));
        if (state.getValue(EAST)) shape = Shapes.or(shape, box(15, 0, 0, 16, 16, 16));
        // With no side set this gives an empty shape, while Minecraft's vines fall back to a full
        // block.
        return shape;
    }
}
