// Stand-in for Minecraft's EntityDimensions: the width, height and eye height of an entity's box.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, true);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }

    // A box standing on the given point, centred on it horizontally.
    public AABB makeBoundingBox(Vec3 position) {
        double half = width / 2.0;
        return new AABB(position.x - half, position.y, position.z - half,
            position.x + half, position.y + height, position.z + half);
    }
}
