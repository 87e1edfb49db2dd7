// Stand-in for Minecraft's LivingEntity: an entity with health that can be hurt and die.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.waypoints.WaypointTransmitter;

public abstract class LivingEntity extends Entity implements WaypointTransmitter {
    public static final String MAX_HEALTH = "max_health";
    public static final String MOVEMENT_SPEED = "movement_speed";

    private float health;
    private boolean dead;
    public int deathTime;
    public int invulnerableTime;
    private float lastHurt;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(MAX_HEALTH, 20.0).add(MOVEMENT_SPEED, 0.7);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @SuppressWarnings("unchecked")
    public float getMaxHealth() {
        // The game reads the max-health attribute value, so modifiers such as those from effects
        // count; here only the base value from the type's default attributes is used, or 20 when
        // the type has none.
        AttributeSupplier supplier = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) getType());
        return supplier != null && supplier.hasAttribute(MAX_HEALTH) ? (float) supplier.getBaseValue(MAX_HEALTH) : 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public void heal(float amount) {
        if (health > 0.0F) {
            setHealth(health + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    // Living entities show on the locator bar unless they are hidden spectators.
    @Override
    public boolean isTransmittingWaypoint() {
        return isAlive() && !isSpectator();
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    // Damage as the game takes it: invulnerability, the Fabric damage events, a short immunity, then death.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying() || amount <= 0.0F) {
            return false;
        }
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        float taken = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            taken = amount - lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        lastDamageSource = source;
        // The game first lowers damage by armour, resistance and absorption; here the full amount
        // left after the immunity check comes off health.
        setHealth(health - taken);
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, taken, false);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        dead = true;
        // The game's die also drops loot and experience and credits the killer; this stub only
        // sets the flag and fires the Fabric event.
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    // Getting off: the vehicle tells where to stand.
    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && getVehicle() == null) {
            setPos(vehicle.getDismountLocationForPassenger(this));
        }
    }

    public boolean isDead() {
        return dead;
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, DamageSource.genericKill(), Float.MAX_VALUE);
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (isDeadOrDying() && !isRemoved()) {
            tickDeath();
        }
    }

    // A dead entity lies for a second, then leaves the level.
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
        output.putShort("HurtTime", (short) invulnerableTime);
        output.putShort("DeathTime", (short) deathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = Math.clamp(input.getFloatOr("Health", getMaxHealth()), 0.0F, getMaxHealth());
        invulnerableTime = input.getShortOr("HurtTime", (short) 0);
        deathTime = input.getShortOr("DeathTime", (short) 0);
        dead = health <= 0.0F;
    }
}
