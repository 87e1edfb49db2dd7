/*
 * Stops a player's data from being written whenever LandService reports a failed state for that
 * player's server. Only ServerPlayer saves are checked. Cancelling at HEAD skips the whole save.
 */
package ru.elrirel.mixin.auth;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.elrirel.land.LandService;

@Mixin(PlayerDataStorage.class)
abstract class PlayerSaveMixin {
    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void elrirel$preserveTransaction(Player player, CallbackInfo callback) {
        if (player instanceof ServerPlayer serverPlayer && LandService.failed(serverPlayer.level().getServer())) callback.cancel();
    }
}
