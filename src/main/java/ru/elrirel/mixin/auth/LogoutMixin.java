/*
 * Wraps the auth mod's logout at the point where it sets the player's authenticated flag. Voice
 * access is revoked and the player is sent to the lobby first. The flag is then applied, and
 * finally the player's open container is resent to the client.
 */
package ru.elrirel.mixin.auth;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import ru.elrirel.land.LandService;
import ru.elrirel.voice.ElrirelVoicePlugin;

import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;

@Mixin(targets = "xyz.nikitacartes.easyauth.commands.LogoutCommand")
abstract class LogoutMixin {
    @WrapOperation(method = "logout", at = @At(value = "INVOKE", target = "Lxyz/nikitacartes/easyauth/interfaces/PlayerAuth;easyAuth$setAuthenticated(Z)V"))
    private static void elrirel$logout(PlayerAuth auth, boolean value, Operation<Void> original) {
        // Both of these steps run before original.call, so they happen while the authenticated
        // flag still holds its value from before the logout.
        ElrirelVoicePlugin.revoke(auth);
        LandService.lobby((ServerPlayer) auth, true);
        // The container resync comes after the flag changes, so the client receives the menu
        // contents as they stand once logout has been applied.
        original.call(auth, value);
        ((ServerPlayer) auth).containerMenu.sendAllDataToRemote();
    }
}
