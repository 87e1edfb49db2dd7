/*
 * Defines the block that hosts network rail fragments. It draws nothing, refuses every fluid, and
 * gives each placed instance a NetworkRailBlockEntity that holds the fragment data.
 */
package ru.elrirel.railway;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** Invisible block holding network rail fragments; it never accepts liquids. */
public final class NetworkRailBlock extends Block implements EntityBlock, LiquidBlockContainer {
    public NetworkRailBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Each placed block gets its own NetworkRailBlockEntity, where the fragment list, its saving
     * and its client sync live; the block itself holds no data.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new NetworkRailBlockEntity(pos, state); }
    /**
     * Returning false for any user, fluid or state reports that no fluid may be placed into this
     * block.
     */
    @Override public boolean canPlaceLiquid(LivingEntity user, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) { return false; }
    /**
     * Also returns false without touching the level, so a direct placement attempt changes nothing
     * and reports failure.
     */
    @Override public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) { return false; }
    /**
     * INVISIBLE means no model is drawn, so the block only carries data.
     */
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
}
