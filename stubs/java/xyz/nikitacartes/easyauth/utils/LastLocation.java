// Stand-in for EasyAuth's LastLocation: where a player really was before EasyAuth hid them.
package xyz.nikitacartes.easyauth.utils;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class LastLocation {
    public ResourceKey<Level> dimension;
    public Vec3 position;
    public float yaw;
    public float pitch;
}
