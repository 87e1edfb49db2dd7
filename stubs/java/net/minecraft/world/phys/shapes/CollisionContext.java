// Stand-in for Minecraft's CollisionContext: who asks for a shape (an entity, or nobody).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    // The entity asking, or null.
    Entity getEntity();

    static CollisionContext empty() {
        return () -> null;
    }

    static CollisionContext of(Entity entity) {
        return () -> entity;
    }
}
