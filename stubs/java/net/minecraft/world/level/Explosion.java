// Stand-in for Minecraft's Explosion: what an entity or block sees of an explosion.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface Explosion {
    // Whether blocks in reach are destroyed.
    enum BlockInteraction { KEEP, DESTROY }

    ServerLevel level();

    Vec3 center();

    float radius();

    Entity getDirectSourceEntity();

    BlockInteraction getBlockInteraction();
}
