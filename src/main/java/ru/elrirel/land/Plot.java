package ru.elrirel.land;

/** A 32×32-block plot: two chunks on each side. */
public record Plot(int x, int z) {
    public static final int SIZE = 32;

    public static Plot containing(int blockX, int blockZ) {
        return new Plot(Math.floorDiv(blockX, SIZE), Math.floorDiv(blockZ, SIZE));
    }

    /** Plots lying between the two on each axis, squared and summed. */
    public long gapSquared(Plot other) {
        long gapX = Math.max(0L, Math.abs((long) x - other.x) - 1L);
        long gapZ = Math.max(0L, Math.abs((long) z - other.z) - 1L);
        return gapX * gapX + gapZ * gapZ;
    }

    public long centerDistanceSquared(Plot other) {
        long dx = (long) x - other.x;
        long dz = (long) z - other.z;
        return dx * dx + dz * dz;
    }
}
