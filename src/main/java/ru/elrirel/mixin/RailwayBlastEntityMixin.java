/*
 * Makes some overworld entities ignore explosions. Entity.ignoreExplosion is forced to return true
 * for anything whose root vehicle is a CarriageEntity, and for item entities lying where
 * TerritoryProtection.railwayProtected holds. All other cases fall through to vanilla.
 */
package ru.elrirel.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.elrirel.railway.CarriageEntity;
import ru.elrirel.territory.TerritoryProtection;

@Mixin(Entity.class)
public abstract class RailwayBlastEntityMixin {
    @Inject(method = "ignoreExplosion", at = @At("HEAD"), cancellable = true)
    private void railwayPassenger(Explosion explosion, CallbackInfoReturnable<Boolean> result) {
        Entity entity = (Entity) (Object) this;
        // Entities in other dimensions keep vanilla explosion behaviour entirely.
        if (!entity.level().dimension().equals(Level.OVERWORLD)) {
            return;
        }
        // Because && binds tighter than ||, the railway-area check applies only to item entities.
        // Riders of a carriage, directly or through a stack of vehicles, are protected anywhere in
        // the overworld.
        if (entity.getRootVehicle() instanceof CarriageEntity
            || entity instanceof ItemEntity
            && TerritoryProtection.railwayProtected(entity.level(), entity.blockPosition())) {
            result.setReturnValue(true);
        }
    }
}
