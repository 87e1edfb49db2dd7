// Stand-in for Fabric API's ServerLivingEntityEvents: damage and death of living entities on the server.
// ALLOW_DAMAGE is true only if every listener allows it (the first refusal stops the damage).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {
    }

    public static final Event<AllowDamage> ALLOW_DAMAGE = new Event<>(listeners -> (entity, source, amount) -> {
        for (AllowDamage listener : listeners) if (!listener.allowDamage(entity, source, amount)) return false;
        return true;
    });
    public static final Event<AfterDamage> AFTER_DAMAGE = new Event<>(listeners -> (entity, source, base, taken, blocked) -> {
        for (AfterDamage listener : listeners) listener.afterDamage(entity, source, base, taken, blocked);
    });
    public static final Event<AfterDeath> AFTER_DEATH = new Event<>(listeners -> (entity, source) -> {
        for (AfterDeath listener : listeners) listener.afterDeath(entity, source);
    });

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource source);
    }
}
