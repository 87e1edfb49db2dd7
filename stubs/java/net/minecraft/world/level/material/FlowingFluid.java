// Stand-in for Minecraft's FlowingFluid: water and lava, which fall and spread sideways on their ticks.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FlowingFluid extends Fluid {
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    public abstract Fluid getSource();

    public abstract Fluid getFlowing();

    // How much the amount drops per block of sideways flow.
    protected abstract int getDropOff();

    protected abstract boolean canConvertToSource();

    protected abstract Block getLegacyBlock();

    public FluidState getSource(boolean falling) {
        return ((FlowingFluid) getSource()).state(FluidState.AMOUNT_FULL, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return ((FlowingFluid) getFlowing()).state(amount, falling);
    }

    private final FluidState[] states = new FluidState[2 * (FluidState.AMOUNT_FULL + 1)];

    private synchronized FluidState state(int amount, boolean falling) {
        int index = amount * 2 + (falling ? 1 : 0);
        if (states[index] == null) states[index] = new FluidState(this, amount, falling);
        return states[index];
    }

    @Override
    public FluidState defaultFluidState() {
        return state(FluidState.AMOUNT_FULL, false);
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        int level = state.isSource() ? 0 : state.isFalling() ? 8 : FluidState.AMOUNT_FULL - state.getAmount();
        return getLegacyBlock().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }

    @Override
    protected void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState fluidState) {
        if (!fluidState.isSource()) {
            FluidState next = newLiquid(level, pos);
            if (!next.equals(fluidState)) {
                if (next.isEmpty()) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    return;
                }
                blockState = next.createLegacyBlock();
                level.setBlock(pos, blockState, Block.UPDATE_ALL);
                level.scheduleTick(pos, next.getType(), getTickDelay());
                fluidState = next;
            }
        }
        spread(level, pos, fluidState);
    }

    // Falls if it can, else flows to the four sides with a smaller amount.
    protected void spread(ServerLevel level, BlockPos pos, FluidState fluidState) {
        if (fluidState.isEmpty()) return;
        BlockPos below = Block.neighbour(pos, Direction.DOWN);
        BlockState belowState = level.getBlockState(below);
        FluidState falling = getFlowing(FluidState.AMOUNT_FULL, true);
        if (level.isInWorldBounds(below) && canSpreadTo(level, below, belowState, falling)) {
            spreadTo(level, below, belowState, Direction.DOWN, falling);
            if (!fluidState.isSource()) return;
        } else if (!fluidState.isSource() && fluidState.isFalling() && belowState.getFluidState().getType().isSame(this)) {
            return;
        }
        int amount = fluidState.isSource() || fluidState.isFalling() ? FluidState.AMOUNT_FULL - getDropOff()
                : fluidState.getAmount() - getDropOff();
        if (amount <= 0) return;
        FluidState side = getFlowing(amount, false);
        // The game sends a flowing fluid only toward the sides that lead soonest to a drop,
        // searching a few blocks out; here every open side gets the fluid alike.
        for (Direction direction : SIDES) {
            BlockPos target = Block.neighbour(pos, direction);
            BlockState targetState = level.getBlockState(target);
            if (canSpreadTo(level, target, targetState, side)) spreadTo(level, target, targetState, direction, side);
        }
    }

    // Whether `fluid` may be put at pos, where `state` is now.
    protected boolean canSpreadTo(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        FluidState current = state.getFluidState();
        if (state.getBlock() instanceof LiquidBlockContainer container)
            return container.canPlaceLiquid(null, level, pos, state, fluid.getType());
        if (!current.isEmpty()) {
            // In the game, lava flowing down into water turns that block into stone; here any
            // other fluid in the way always stops the spread.
            if (!current.getType().isSame(this)) return false;
            return !current.isSource() && (fluid.isFalling() && !current.isFalling() || fluid.getAmount() > current.getAmount());
        }
        return state.isAir() || state.canBeReplaced();
    }

    // Puts the fluid into pos: into a liquid container, or replacing the block there.
    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction face, FluidState fluid) {
        if (state.getBlock() instanceof LiquidBlockContainer container) {
            container.placeLiquid(level, pos, state, fluid);
        } else {
            // In the game only water drops the items of the block it washes away, while lava
            // destroys it without drops; here both drop items.
            if (!state.isAir() && state.getFluidState().isEmpty()) level.destroyBlock(pos, true);
            level.setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL);
        }
    }

    // What a flowing block at pos holds given its neighbours now.
    protected FluidState newLiquid(ServerLevel level, BlockPos pos) {
        FluidState above = level.getFluidState(Block.neighbour(pos, Direction.UP));
        if (above.getType().isSame(this)) return getFlowing(FluidState.AMOUNT_FULL, true);
        int best = 0;
        int sources = 0;
        for (Direction direction : SIDES) {
            BlockPos side = Block.neighbour(pos, direction);
            FluidState fluid = level.getFluidState(side);
            if (!fluid.getType().isSame(this) || !canPassThrough(level.getBlockState(side))) continue;
            if (fluid.isSource()) sources++;
            best = Math.max(best, fluid.isSource() || fluid.isFalling() ? FluidState.AMOUNT_FULL : fluid.getAmount());
        }
        if (canConvertToSource() && sources >= 2) {
            BlockState below = level.getBlockState(Block.neighbour(pos, Direction.DOWN));
            if (below.isFaceSturdy(level, Block.neighbour(pos, Direction.DOWN), Direction.UP)
                    || below.getFluidState().isSource() && below.getFluidState().getType().isSame(this))
                return getSource(false);
        }
        int amount = best - getDropOff();
        return amount > 0 ? getFlowing(amount, false) : Fluids.EMPTY.defaultFluidState();
    }

    private static boolean canPassThrough(BlockState state) {
        return !state.isCollisionShapeFullBlock();
    }
}
