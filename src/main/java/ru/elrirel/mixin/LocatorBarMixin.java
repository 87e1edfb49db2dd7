package ru.elrirel.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.waypoints.ServerWaypointManager;
import net.minecraft.world.waypoints.WaypointTransmitter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.elrirel.friends.FriendsService;

@Mixin(ServerWaypointManager.class)
abstract class LocatorBarMixin {
    // Only friends see each other on the locator bar.
    @Inject(method = "createConnection", at = @At("HEAD"), cancellable = true)
    private void elrirel$friendsOnly(ServerPlayer player, WaypointTransmitter waypoint, CallbackInfo callback) {
        if (!FriendsService.canLocate(player, waypoint)) callback.cancel();
    }
}
