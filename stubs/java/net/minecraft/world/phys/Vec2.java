// Stand-in for Minecraft's Vec2: two floats (here a yaw and a pitch).
package net.minecraft.world.phys;

import com.mojang.serialization.Codec;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    // Written as a list of two floats, like a rotation in the player's save.
    public static final Codec<Vec2> CODEC = Codec.FLOAT.listOf()
        .xmap(values -> new Vec2(values.get(0), values.get(1)), vec -> java.util.List.of(vec.x, vec.y));

    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec2 vec && Float.compare(x, vec.x) == 0 && Float.compare(y, vec.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(x) + Float.hashCode(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
