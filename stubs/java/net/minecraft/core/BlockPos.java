// Stand-in for Minecraft's BlockPos: a block position, packed into a long as the game does (26/12/26 bits).
package net.minecraft.core;

/**
 * Unlike the game, MutableBlockPos here does not override offset, so a zero offset such as
 * above(0) on one returns that same mutable object, and betweenClosed fills a list with new
 * positions instead of yielding one reused MutableBlockPos.
 */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos above(int distance) {
        return offset(0, distance, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos below(int distance) {
        return offset(0, -distance, 0);
    }

    public BlockPos relative(Direction direction) {
        return relative(direction, 1);
    }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public BlockPos north() {
        return relative(Direction.NORTH);
    }

    public BlockPos south() {
        return relative(Direction.SOUTH);
    }

    public BlockPos east() {
        return relative(Direction.EAST);
    }

    public BlockPos west() {
        return relative(Direction.WEST);
    }

    public BlockPos immutable() {
        return this;
    }

    public MutableBlockPos mutable() {
        return new MutableBlockPos(getX(), getY(), getZ());
    }

    public String toShortString() {
        return getX() + ", " + getY() + ", " + getZ();
    }

    /** Every position of the box between the two corners, x fastest, then y, then z. */
    public static Iterable<BlockPos> betweenClosed(BlockPos first, BlockPos second) {
        int minX = Math.min(first.getX(), second.getX()), maxX = Math.max(first.getX(), second.getX());
        int minY = Math.min(first.getY(), second.getY()), maxY = Math.max(first.getY(), second.getY());
        int minZ = Math.min(first.getZ(), second.getZ()), maxZ = Math.max(first.getZ(), second.getZ());
        java.util.List<BlockPos> positions = new java.util.ArrayList<>();
        for (int z = minZ; z <= maxZ; z++)
            for (int y = minY; y <= maxY; y++)
                for (int x = minX; x <= maxX; x++) positions.add(new BlockPos(x, y, z));
        return positions;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos move(Direction direction) {
            return set(x + direction.getStepX(), y + direction.getStepY(), z + direction.getStepZ());
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos setY(int y) {
            this.y = y;
            return this;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(x, y, z);
        }
    }

    // The block holding a point, and the save form [x, y, z].
    public static BlockPos containing(net.minecraft.world.phys.Vec3 point) {
        return containing(point.x, point.y, point.z);
    }

    /**
     * A list shorter than three throws IndexOutOfBoundsException and extra values are ignored,
     * where the game's int-stream codec returns an error unless there are exactly three.
     */
    public static final com.mojang.serialization.Codec<BlockPos> CODEC = com.mojang.serialization.Codec.INT.listOf()
        .xmap(values -> new BlockPos(values.get(0), values.get(1), values.get(2)),
            pos -> java.util.List.of(pos.getX(), pos.getY(), pos.getZ()));
}
