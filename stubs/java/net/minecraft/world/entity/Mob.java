// Stand-in for Minecraft's Mob: a living entity with mob flags (no AI, no pathfinding).
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes();
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean canBeLeashed() {
        return true;
    }

    public boolean removeWhenFarAway(double distance) {
        return true;
    }

    // Removes the mob when no player is near and it may vanish; run by the level each tick.
    public void checkDespawn() {
        if (persistenceRequired || !removeWhenFarAway(0.0)) {
            return;
        }
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : level().players()) {
            double distance = player.distanceToSqr(this);
            if (distance < best) {
                best = distance;
                nearest = player;
            }
        }
        // The game also removes a mob at random once it has been idle beyond 32 blocks, and
        // removes monsters on peaceful; this stub removes a mob only when the nearest player is
        // more than 128 blocks away.
        if (nearest != null && best > 128.0 * 128.0) {
            discard();
        }
    }

    // A mob answers a player's use through mobInteract.
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (!isAlive()) {
            return InteractionResult.PASS;
        }
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // A melee hit on the target, as the mob's attack deals it.
    public boolean doHurtTarget(net.minecraft.server.level.ServerLevel level, Entity target) {
        // The game takes the damage from the mob's attack-damage attribute and applies knockback;
        // here every hit deals a fixed 3 with no knockback.
        return target.hurtServer(level, net.minecraft.world.damagesource.DamageSource.mobAttack(this), 3.0F);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("CanPickUpLoot", canPickUpLoot);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) {
            output.putBoolean("NoAI", true);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        canPickUpLoot = input.getBooleanOr("CanPickUpLoot", false);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
}
