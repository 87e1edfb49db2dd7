/*
 * Wraps the point in the auth mod's login and register commands where the player is moved back to
 * their stored location. LandService.awaitStarter sees the player first. When it returns true the
 * restore is skipped; otherwise the original restore runs.
 */
package ru.elrirel.mixin.auth;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import ru.elrirel.land.LandService;

import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;

@Mixin(targets = {
        "xyz.nikitacartes.easyauth.commands.LoginCommand",
        "xyz.nikitacartes.easyauth.commands.RegisterCommand"
})
abstract class LoginRestoreMixin {
    // The method wildcard matches every method in both target classes, so each call site of the
    // restore inside them is wrapped.
    @WrapOperation(method = "*",
            at = @At(value = "INVOKE", target = "Lxyz/nikitacartes/easyauth/interfaces/PlayerAuth;easyAuth$restoreTrueLocation()V"))
    private static void elrirel$firstHome(PlayerAuth auth, Operation<Void> original) {
        if (!LandService.awaitStarter((ServerPlayer) auth)) original.call(auth);
    }
}
