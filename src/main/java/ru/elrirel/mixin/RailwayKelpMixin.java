/*
 * Handles kelp that has lost its support at positions the railway service clears. Before
 * GrowingPlantBlock's tick runs, such kelp is destroyed without drops and the vanilla tick is
 * skipped.
 */
package ru.elrirel.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.elrirel.railway.RailwayService;

@Mixin(GrowingPlantBlock.class)
public abstract class RailwayKelpMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void plannedKelpHasNoDelayedDrops(
        BlockState state,
        ServerLevel level,
        BlockPos pos,
        RandomSource random,
        CallbackInfo callback
    ) {
        // All three must hold: the block is kelp or kelp plant, it can no longer survive where it
        // is, and RailwayService.removesKelp approves the position. Otherwise vanilla's tick runs
        // unchanged.
        if ((state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT))
            && !state.canSurvive(level, pos)
            && RailwayService.removesKelp(level, pos)) {
            // Passing false removes the block without item drops; cancelling afterwards keeps
            // vanilla from handling the same block again.
            level.destroyBlock(pos, false);
            callback.cancel();
        }
    }
}
