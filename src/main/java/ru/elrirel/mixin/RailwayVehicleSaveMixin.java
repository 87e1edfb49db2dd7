/*
 * Keeps a player's carriage out of the player's own save data. ServerPlayer.saveParentVehicle is
 * cancelled when the vehicle is a CarriageEntity that belongs to a train.
 */
package ru.elrirel.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.elrirel.railway.CarriageEntity;

@Mixin(ServerPlayer.class)
public abstract class RailwayVehicleSaveMixin {
    @Inject(method = "saveParentVehicle", at = @At("HEAD"), cancellable = true)
    private void railwayOwnsVehicleSave(ValueOutput output, CallbackInfo callback) {
        // Carriages whose trainId is null still go through vanilla's vehicle save.
        if (((ServerPlayer) (Object) this).getVehicle() instanceof CarriageEntity car
            && car.trainId() != null) {
            callback.cancel();
        }
    }
}
