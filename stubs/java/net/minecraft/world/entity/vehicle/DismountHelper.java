// Stand-in for Minecraft's DismountHelper: finds where an entity can stand when it leaves a vehicle.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DismountHelper {
    private DismountHelper() {
    }

    // Height of the floor in the block (0..1), from its own collision shape or the one below; infinite when none.
    public static double getBlockFloorHeight(Level level, BlockPos pos) {
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        if (!shape.isEmpty()) {
            return shape.bounds().maxY;
        }
        BlockPos below = pos.below();
        VoxelShape under = level.getBlockState(below).getCollisionShape(level, below);
        double height = under.isEmpty() ? 0.0 : under.bounds().maxY;
        return height >= 1.0 ? height - 1.0 : Double.NEGATIVE_INFINITY;
    }

    // A spot standing on the floor of this block where the entity's box touches no block, or null.
    public static Vec3 findSafeDismountLocation(EntityType<?> type, Level level, BlockPos pos, boolean checkDangerous) {
        // Only lava counts as dangerous here, unlike Minecraft, which asks the entity type whether
        // the block is dangerous.
        if (checkDangerous && (level.getFluidState(pos).is(FluidTags.LAVA)
            || level.getFluidState(pos.below()).is(FluidTags.LAVA))) {
            return null;
        }
        double floor = getBlockFloorHeight(level, pos);
        if (Double.isInfinite(floor)) {
            return null;
        }
        Vec3 spot = new Vec3(pos.getX() + 0.5, pos.getY() + floor, pos.getZ() + 0.5);
        AABB box = type.getDimensions().makeBoundingBox(spot);
        AABB inner = new AABB(box.minX + 1.0E-7, box.minY + 1.0E-7, box.minZ + 1.0E-7,
            box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7);
        return level.getBlockCollisions(null, inner).iterator().hasNext() ? null : spot;
    }
}
