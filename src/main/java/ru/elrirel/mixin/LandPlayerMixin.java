/*
 * Adjusts server players around a lobby dimension and land homes. Players in LandService.LOBBY
 * take no damage. When a player is saved while in the lobby and EasyAuth is loaded, EasyAuth's
 * last location is written as the saved position, rotation and dimension. When an authenticated
 * player has no usable respawn point, respawn is redirected to a safe spot on their home plot in
 * the overworld.
 */
package ru.elrirel.mixin;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;

import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;
import xyz.nikitacartes.easyauth.utils.LastLocation;

@Mixin(ServerPlayer.class)
abstract class LandPlayerMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void elrirel$lobbyInvulnerable(
        ServerLevel level,
        DamageSource source,
        float damage,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Only the current dimension is checked, so every damage source reaching hurtServer is
        // refused in the lobby, and the method reports false.
        if (level.dimension().equals(LandService.LOBBY)) {
            callback.setReturnValue(false);
        }
    }

    // While in the lobby, save the location remembered by EasyAuth instead of the lobby position.
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void elrirel$saveRealLocation(ValueOutput output, CallbackInfo callback) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // Both conditions are required: outside the lobby the vanilla data needs no change, and
        // without EasyAuth loaded the player cannot be treated as PlayerAuth.
        if (!player.level().dimension().equals(LandService.LOBBY)
            || !FabricLoader.getInstance().isModLoaded("easyauth")) {
            return;
        }

        LastLocation location = ((PlayerAuth) player).easyAuth$getLastLocation();
        // If any piece is missing, nothing is written, so a partial location is never mixed into
        // the saved data.
        if (location == null || location.position == null || location.dimension == null) {
            return;
        }

        output.store("Pos", Vec3.CODEC, location.position);
        // Yaw and pitch are packed into one Vec2 in that order, and the dimension is stored as its
        // identifier string.
        output.store("Rotation", Vec2.CODEC, new Vec2(location.yaw, location.pitch));
        output.putString("Dimension", location.dimension.identifier().toString());
    }

    @Inject(method = "findRespawnPositionAndUseSpawnBlock", at = @At("RETURN"), cancellable = true)
    private void elrirel$homeFallback(
        boolean consume,
        TeleportTransition.PostTeleportTransition post,
        CallbackInfoReturnable<TeleportTransition> callback
    ) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // Unauthenticated players keep vanilla's result, so home respawn applies only after login.
        if (!LandService.authenticated(player)) {
            return;
        }
        // Vanilla's answer stands only when the player has a respawn config and its respawn block
        // still exists. A null config or a missing block both fall through to the home plot.
        if (player.getRespawnConfig() != null
            && !callback.getReturnValue().missingRespawnBlock()) {
            return;
        }

        LandService service = LandService.get(player.level().getServer());
        LandState.Home home = service.state().home(player.getUUID());
        // Players with no recorded home keep vanilla's result.
        if (home == null) {
            return;
        }

        // safeSpawn can return null when it finds no spot on the plot; vanilla's result is then
        // kept.
        BlockPos position = service.safeSpawn(home.plot());
        if (position != null) {
            // The home respawn always targets the overworld. It uses the block's bottom centre, no
            // velocity and yaw and pitch 0, and keeps vanilla's post-teleport action.
            callback.setReturnValue(new TeleportTransition(
                player.level().getServer().overworld(),
                Vec3.atBottomCenterOf(position),
                Vec3.ZERO,
                0.0F,
                0.0F,
                post
            ));
        }
    }
}
