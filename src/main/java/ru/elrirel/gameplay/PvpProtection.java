/*
 * Cancels player-versus-player damage in the overworld by vetoing Fabric's allow-damage event
 * whenever the attacker, traced through projectile and pet owners, is a different player.
 */
package ru.elrirel.gameplay;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class PvpProtection {
    private PvpProtection() {
    }

    public static void initialize() {
        // Returning false cancels the damage. Both the credited entity and the direct entity are
        // checked, so either one leading back to another player blocks the hit.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((victim, source, amount) ->
                !blocks(victim, source.getEntity())
                && !blocks(victim, source.getDirectEntity()));
    }

    public static boolean blocks(Entity victim, Entity source) {
        if (!(victim instanceof ServerPlayer) || !victim.level().dimension().equals(Level.OVERWORLD)) return false;
        // Follow projectile and pet owners up to the player that caused the damage
        for (int depth = 0; source != null && depth < 8; depth++) {
            // Self-inflicted damage, such as a player's own arrow, still goes through.
            if (source instanceof Player damager) return !damager.getUUID().equals(victim.getUUID());
            if (source instanceof TraceableEntity traceable) source = traceable.getOwner();
            else if (source instanceof OwnableEntity ownable) source = ownable.getOwner();
            else return false;
        }
        return false;
    }
}
