/*
 * Changes two server-level behaviours. PvP is decided per dimension before the game's own rule
 * runs, and each block update the level sends is passed to RailwayService together with the level
 * and position.
 */
package ru.elrirel.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.elrirel.railway.RailwayService;

@Mixin(ServerLevel.class)
abstract class ServerLevelMixin {
    @Inject(method = "isPvpAllowed", at = @At("HEAD"), cancellable = true)
    private void elrirel$dimensionPvp(CallbackInfoReturnable<Boolean> callback) {
        ResourceKey<Level> dimension = ((ServerLevel) (Object) this).dimension();
        // The Overworld always forbids PvP and the Nether always allows it. Any other dimension
        // leaves the callback untouched, so the game's own rule decides.
        if (dimension.equals(Level.OVERWORLD)) callback.setReturnValue(false);
        else if (dimension.equals(Level.NETHER)) callback.setReturnValue(true);
    }

    // Every block change the level sends out reaches the railway's damage audit.
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void elrirel$railwayBlockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo callback) {
        // This runs at HEAD, before the update goes out, and forwards only the position; the old
        // state, new state and flags are not passed on.
        RailwayService.blockChanged((ServerLevel) (Object) this, pos);
    }
}
