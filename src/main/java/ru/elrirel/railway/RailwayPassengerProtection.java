/*
 * Cancels damage to a player whose root vehicle is a carriage in the overworld when the attacker
 * or the direct damage source is a mob.
 */
package ru.elrirel.railway;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

/** Игроки в вагоне в верхнем мире защищены от урона мобов и их снарядов. */
public final class RailwayPassengerProtection {

    private RailwayPassengerProtection() {}

    public static void initialize() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((victim, source, damage) ->
                !blocks(victim, source.getEntity()) && !blocks(victim, source.getDirectEntity()));
    }

    public static boolean blocks(Entity victim, Entity source) {
        if (!(victim instanceof ServerPlayer)
                || !victim.level().dimension().equals(Level.OVERWORLD)
                || !(victim.getRootVehicle() instanceof CarriageEntity)) {
            return false;
        }
        // Owners are followed at most eight links: an arrow owned by a skeleton is blocked, but
        // one owned by a player is not.
        for (int depth = 0; source != null && depth < 8; depth++) {
            if (source instanceof Mob) return true;
            if (!(source instanceof TraceableEntity owned)) return false;
            source = owned.getOwner();
        }
        return false;
    }
}
