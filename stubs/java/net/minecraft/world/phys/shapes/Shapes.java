// Stand-in for Minecraft's Shapes: making, joining and rotating block shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final double EPSILON = 1.0E-7;

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        if (x2 - x1 < EPSILON || y2 - y1 < EPSILON || z2 - z1 < EPSILON) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) boxes.addAll(other.toAabbs());
        // Only concatenates the boxes, so toAabbs later gives back every input box as given, with
        // overlaps and duplicates included, whereas Minecraft's Shapes.or merges the union into
        // its own set of boxes.
        return new VoxelShape(boxes);
    }

    // The shape as drawn facing north, turned to face each horizontal direction (about the block's centre).
    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape north) {
        Map<Direction, VoxelShape> result = new EnumMap<>(Direction.class);
        for (Direction direction : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            result.put(direction, rotate(north, direction));
        }
        return result;
    }

    // Turns a north-facing shape to face `direction`, seen from above.
    public static VoxelShape rotate(VoxelShape north, Direction direction) {
        List<AABB> boxes = new ArrayList<>();
        for (AABB box : north.toAabbs()) {
            boxes.add(switch (direction) {
                case EAST -> new AABB(1 - box.maxZ, box.minY, box.minX, 1 - box.minZ, box.maxY, box.maxX);
                case SOUTH -> new AABB(1 - box.maxX, box.minY, 1 - box.maxZ, 1 - box.minX, box.maxY, 1 - box.minZ);
                case WEST -> new AABB(box.minZ, box.minY, 1 - box.maxX, box.maxZ, box.maxY, 1 - box.minX);
                default -> box;
            });
        }
        return new VoxelShape(boxes);
    }

    // Whether the shape fills the whole unit block.
    public static boolean isFullBlock(VoxelShape shape) {
        return covers(shape.toAabbs(), 0, 1, 0, 1, 0, 1);
    }

    // Whether the shape covers the whole face of the unit block on that side.
    public static boolean coversFace(VoxelShape shape, Direction side) {
        List<AABB> touching = new ArrayList<>();
        for (AABB box : shape.toAabbs()) {
            boolean touches = switch (side) {
                case DOWN -> box.minY <= EPSILON;
                case UP -> box.maxY >= 1 - EPSILON;
                case NORTH -> box.minZ <= EPSILON;
                case SOUTH -> box.maxZ >= 1 - EPSILON;
                case WEST -> box.minX <= EPSILON;
                case EAST -> box.maxX >= 1 - EPSILON;
            };
            if (touches) touching.add(box);
        }
        return switch (side) {
            case DOWN, UP -> covers2d(touching, Direction.Axis.Y);
            case NORTH, SOUTH -> covers2d(touching, Direction.Axis.Z);
            case WEST, EAST -> covers2d(touching, Direction.Axis.X);
        };
    }

    // Whether the boxes' projections along `axis` cover the unit square.
    private static boolean covers2d(List<AABB> boxes, Direction.Axis axis) {
        List<AABB> flat = new ArrayList<>();
        for (AABB box : boxes) {
            flat.add(switch (axis) {
                case X -> new AABB(0, box.minY, box.minZ, 1, box.maxY, box.maxZ);
                case Y -> new AABB(box.minX, 0, box.minZ, box.maxX, 1, box.maxZ);
                case Z -> new AABB(box.minX, box.minY, 0, box.maxX, box.maxY, 1);
            });
        }
        return covers(flat, 0, 1, 0, 1, 0, 1);
    }

    // Whether the union of boxes covers the given box: every cell of the grid made by the box edges is inside one box.
    private static boolean covers(List<AABB> boxes, double x1, double x2, double y1, double y2, double z1, double z2) {
        if (boxes.isEmpty()) return false;
        double[] xs = cuts(boxes, x1, x2, 'x');
        double[] ys = cuts(boxes, y1, y2, 'y');
        double[] zs = cuts(boxes, z1, z2, 'z');
        for (int i = 0; i + 1 < xs.length; i++) {
            for (int j = 0; j + 1 < ys.length; j++) {
                for (int k = 0; k + 1 < zs.length; k++) {
                    double cx = (xs[i] + xs[i + 1]) / 2, cy = (ys[j] + ys[j + 1]) / 2, cz = (zs[k] + zs[k + 1]) / 2;
                    boolean inside = false;
                    for (AABB box : boxes) {
                        if (cx > box.minX && cx < box.maxX && cy > box.minY && cy < box.maxY && cz > box.minZ && cz < box.maxZ) {
                            inside = true;
                            break;
                        }
                    }
                    if (!inside) return false;
                }
            }
        }
        return true;
    }

    private static double[] cuts(List<AABB> boxes, double from, double to, char axis) {
        java.util.TreeSet<Double> cuts = new java.util.TreeSet<>();
        cuts.add(from);
        cuts.add(to);
        for (AABB box : boxes) {
            double min = axis == 'x' ? box.minX : axis == 'y' ? box.minY : box.minZ;
            double max = axis == 'x' ? box.maxX : axis == 'y' ? box.maxY : box.maxZ;
            if (min > from && min < to) cuts.add(min);
            if (max > from && max < to) cuts.add(max);
        }
        return cuts.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
