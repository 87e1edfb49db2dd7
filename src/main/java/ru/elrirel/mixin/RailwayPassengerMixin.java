/*
 * Lets a CarriageEntity decide whether a rider may dismount. When vanilla says a player wants to
 * stop riding, the answer is replaced by the carriage's requestExit result.
 */
package ru.elrirel.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.elrirel.railway.CarriageEntity;

@Mixin(Player.class)
public abstract class RailwayPassengerMixin {
    @Inject(method = "wantsToStopRiding", at = @At("RETURN"), cancellable = true)
    private void railwayExit(CallbackInfoReturnable<Boolean> result) {
        Player player = (Player) (Object) this;
        // A false vanilla answer is left alone, so requestExit is consulted only when the player
        // is actually trying to leave.
        if (result.getReturnValue() && player.getVehicle() instanceof CarriageEntity car) {
            result.setReturnValue(car.requestExit(player));
        }
    }
}
