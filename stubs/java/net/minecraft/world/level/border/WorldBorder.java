// Stand-in for Minecraft's WorldBorder: the square edge of a level.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    /**
     * Centre and size are fixed here, while Minecraft's border can be moved and resized.
     */
    private final double size = 59_999_968.0;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0, pos.getZ() + 1.0);
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ, box.maxX, box.maxZ);
    }

    private boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        double half = size / 2.0;
        return minX >= centerX - half && maxX <= centerX + half && minZ >= centerZ - half && maxZ <= centerZ + half;
    }
}
