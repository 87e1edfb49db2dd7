// Stand-in for Minecraft's ChunkPos: a 16×16 chunk column, packed into a long (x low, z high).
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public static long pack(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public long toLong() {
        return pack(x, z);
    }

    public long pack() {
        return pack(x, z);
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }
}
