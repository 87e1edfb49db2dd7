// Stand-in for Minecraft's GrowingPlantBlock: plants made of a head and a body growing one way (kelp up,
// cave vines down). A plant that lost its support is removed on its next scheduled tick.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class GrowingPlantBlock extends Block {
    protected final Direction growthDirection;
    protected final boolean submerged;
    private final VoxelShape shape;

    protected GrowingPlantBlock(BlockBehaviour.Properties properties, Direction growthDirection, VoxelShape shape, boolean submerged) {
        super(properties);
        this.growthDirection = growthDirection;
        this.shape = shape;
        this.submerged = submerged;
    }

    protected abstract GrowingPlantHeadBlock getHeadBlock();

    protected abstract Block getBodyBlock();

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }

    // Held by more of the same plant, or by a solid face, behind its growth direction.
    @Override
    protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        BlockPos supportPos = neighbour(pos, growthDirection.getOpposite());
        BlockState support = level.getBlockState(supportPos);
        return support.is(getHeadBlock()) || support.is(getBodyBlock()) || support.isFaceSturdy(level, supportPos, growthDirection);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighbourPos, BlockState neighbourState) {
        // Unlike Minecraft, a body never becomes a head when the block ahead of it goes, nor a
        // head a body when covered.
        if (direction == growthDirection.getOpposite() && !state.canSurvive(level, pos)) level.scheduleTick(pos, this, 1);
        return state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!state.canSurvive(level, pos)) level.destroyBlock(pos, true);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return submerged ? Fluids.WATER.getSource(false) : Fluids.EMPTY.defaultFluidState();
    }
}
