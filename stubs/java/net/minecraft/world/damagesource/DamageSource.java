// Stand-in for Minecraft's DamageSource: the kind of damage, the entity that dealt it and the one that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final String type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 sourcePosition;

    // type is the damage type's name, such as "player_attack" or "lightning_bolt".
    public DamageSource(String type, Entity directEntity, Entity causingEntity, Vec3 sourcePosition) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.sourcePosition = sourcePosition;
    }

    public DamageSource(String type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(String type) {
        this(type, null, null, null);
    }

    public static DamageSource generic() {
        return new DamageSource("generic");
    }

    public static DamageSource genericKill() {
        return new DamageSource("generic_kill");
    }

    public static DamageSource playerAttack(Player player) {
        return new DamageSource("player_attack", player, player);
    }

    public static DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob_attack", mob, mob);
    }

    // A projectile or similar thing: the thing hits, its owner caused it.
    public static DamageSource indirect(String type, Entity direct, Entity owner) {
        return new DamageSource(type, direct, owner);
    }

    /**
     * The bolt is the direct entity here; Minecraft's lightning source holds no entity.
     */
    public static DamageSource lightningBolt(Entity bolt) {
        return new DamageSource("lightning_bolt", bolt, null);
    }

    public static DamageSource explosion(Entity direct, Entity owner, Vec3 center) {
        return new DamageSource("explosion", direct, owner, center);
    }

    public String type() {
        return type;
    }

    /**
     * Gives the type name; Minecraft gives the message id, which can differ, as "player" for
     * player_attack.
     */
    public String getMsgId() {
        return type;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Vec3 getSourcePosition() {
        if (sourcePosition != null) {
            return sourcePosition;
        }
        return directEntity != null ? directEntity.position() : null;
    }

    public boolean isDirect() {
        return directEntity == causingEntity;
    }

    public boolean isCreativePlayer() {
        return causingEntity instanceof Player player && player.isCreative();
    }

    /**
     * Exact name match only; Minecraft's is() takes a type key or a damage type tag.
     */
    public boolean is(String type) {
        return this.type.equals(type);
    }

    @Override
    public String toString() {
        return "DamageSource (" + type + ")";
    }
}
