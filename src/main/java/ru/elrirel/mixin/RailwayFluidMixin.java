/*
 * Keeps flowing fluids out of positions the railway service reserves. FlowingFluid.spreadTo is
 * cancelled before it places anything when RailwayService.blocksFluid reports the target position.
 */
package ru.elrirel.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.elrirel.railway.RailwayService;

@Mixin(FlowingFluid.class)
public abstract class RailwayFluidMixin {
    @Inject(method = "spreadTo", at = @At("HEAD"), cancellable = true)
    private void keepRailwayDry(
        LevelAccessor level,
        BlockPos target,
        BlockState state,
        Direction face,
        FluidState fluid,
        CallbackInfo callback
    ) {
        // Only ServerLevel instances are checked, because blocksFluid takes a ServerLevel; any
        // other LevelAccessor spreads as vanilla does. The target cell is what is tested, so fluid
        // can still spread in other directions.
        if (level instanceof ServerLevel server && RailwayService.blocksFluid(server, target)) {
            callback.cancel();
        }
    }
}
