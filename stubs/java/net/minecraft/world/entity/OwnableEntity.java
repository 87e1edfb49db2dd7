// Stand-in for Minecraft's OwnableEntity: an entity (such as a pet) with an owner.
package net.minecraft.world.entity;

public interface OwnableEntity {
    LivingEntity getOwner();
}
