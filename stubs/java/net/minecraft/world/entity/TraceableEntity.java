// Stand-in for Minecraft's TraceableEntity: an entity (such as a projectile) that remembers who caused it.
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity getOwner();
}
