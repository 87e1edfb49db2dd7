// Stand-in for Minecraft's InterpolationHandler: moves an entity to a target position over a few steps.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    private final Entity entity;
    private final int steps;
    private Vec3 target;
    private float targetYRot;
    private float targetXRot;
    private int remaining;

    public InterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = steps;
    }

    public InterpolationHandler(Entity entity) {
        this(entity, 3);
    }

    public int getInterpolationSteps() {
        return steps;
    }

    public boolean hasActiveInterpolation() {
        return remaining > 0;
    }

    public Vec3 position() {
        return remaining > 0 ? target : entity.position();
    }

    public void interpolateTo(Vec3 position, float yRot, float xRot) {
        if (steps <= 0) {
            entity.snapTo(position.x, position.y, position.z, yRot, xRot);
            remaining = 0;
            return;
        }
        target = position;
        targetYRot = yRot;
        targetXRot = xRot;
        remaining = steps;
    }

    // One step of the way: covers 1/remaining of what is left.
    public void interpolate() {
        if (remaining <= 0) {
            return;
        }
        double part = 1.0 / remaining;
        Vec3 from = entity.position();
        entity.setPos(from.x + (target.x - from.x) * part, from.y + (target.y - from.y) * part,
            from.z + (target.z - from.z) * part);
        entity.setYRot(entity.getYRot() + wrap(targetYRot - entity.getYRot()) * (float) part);
        entity.setXRot(entity.getXRot() + (targetXRot - entity.getXRot()) * (float) part);
        remaining--;
    }

    public void cancel() {
        remaining = 0;
    }

    private static float wrap(float degrees) {
        float value = degrees % 360.0F;
        if (value >= 180.0F) {
            value -= 360.0F;
        }
        if (value < -180.0F) {
            value += 360.0F;
        }
        return value;
    }
}
