// Stand-in for Minecraft's VoxelShape: a shape made of boxes (in block units, 0..1 for one block).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        // Returns the stored list, which List.copyOf made unmodifiable, so adding throws;
        // Minecraft's toAabbs builds a new modifiable list each call.
        return boxes;
    }

    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(box -> new AABB(box.minX + x, box.minY + y, box.minZ + z,
                box.maxX + x, box.maxY + y, box.maxZ + z)).toList());
    }

    // The smallest box holding the whole shape.
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, z1 = Double.MAX_VALUE;
        double x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE, z2 = -Double.MAX_VALUE;
        for (AABB box : boxes) {
            x1 = Math.min(x1, box.minX); y1 = Math.min(y1, box.minY); z1 = Math.min(z1, box.minZ);
            x2 = Math.max(x2, box.maxX); y2 = Math.max(y2, box.maxY); z2 = Math.max(z2, box.maxZ);
        }
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes.stream().map(b -> "[" + b.minX + "," + b.minY + "," + b.minZ + " -> " + b.maxX + "," + b.maxY + "," + b.maxZ + "]").toList();
    }
}
