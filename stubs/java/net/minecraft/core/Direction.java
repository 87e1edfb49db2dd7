// Stand-in for Minecraft's Direction: the six block faces with their axis and unit step; Axis and Plane
// group them.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Keeps the game's face order, unit steps and horizontal data values, so ordinal() and
 * get2DDataValue agree with the game.
 */
public enum Direction implements StringRepresentable {
    DOWN("down", Axis.Y, 0, -1, 0, -1),
    UP("up", Axis.Y, 0, 1, 0, -1),
    NORTH("north", Axis.Z, 0, 0, -1, 2),
    SOUTH("south", Axis.Z, 0, 0, 1, 0),
    WEST("west", Axis.X, -1, 0, 0, 1),
    EAST("east", Axis.X, 1, 0, 0, 3);

    public static final Codec<Direction> CODEC = StringRepresentable.fromEnum(Direction::values);

    private final String name;
    private final Axis axis;
    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int horizontal;

    Direction(String name, Axis axis, int stepX, int stepY, int stepZ, int horizontal) {
        this.name = name;
        this.axis = axis;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.horizontal = horizontal;
    }

    public Axis getAxis() {
        return axis;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Vec3i getUnitVec3i() {
        return new Vec3i(stepX, stepY, stepZ);
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The next horizontal direction clockwise seen from above (north → east → south → west). */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    /** South 0, west 1, north 2, east 3; -1 for up and down. */
    public int get2DDataValue() {
        return horizontal;
    }

    /**
     * A negative value goes through floorMod here, so -1 gives EAST; the game takes the absolute
     * value of value % 4, so -1 gives WEST there.
     */
    public static Direction from2DDataValue(int value) {
        return switch (Math.floorMod(value, 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public float toYRot() {
        return (horizontal & 3) * 90.0F;
    }

    public static Direction fromYRot(double degrees) {
        return from2DDataValue((int) Math.floor(degrees / 90.0 + 0.5));
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public static Direction byName(String name) {
        for (Direction direction : values()) if (direction.name.equals(name)) return direction;
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis implements StringRepresentable {
        X("x"), Y("y"), Z("z");

        public static final Codec<Axis> CODEC = StringRepresentable.fromEnum(Axis::values);
        private final String name;

        Axis(String name) {
            this.name = name;
        }

        public boolean isHorizontal() {
            return this != Y;
        }

        public boolean isVertical() {
            return this == Y;
        }

        public int choose(int x, int y, int z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        public double choose(double x, double y, double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        public String getName() {
            return name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        public boolean test(Direction direction) {
            return direction != null && faces.contains(direction);
        }

        public Stream<Direction> stream() {
            return faces.stream();
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
