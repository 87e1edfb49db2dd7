// Stand-in for Minecraft's MapItemSavedData: a map's centre, scale (0..4), dimension, lock and colours
// (128×128, one byte each, as the game stores them).
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MapItemSavedData {
    public static final int SIZE = 128;

    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final byte scale;
    public final boolean locked;
    public final byte[] colors = new byte[SIZE * SIZE];

    public MapItemSavedData(int centerX, int centerZ, byte scale, ResourceKey<Level> dimension, boolean locked) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = (byte) Math.max(0, Math.min(4, scale));
        this.dimension = dimension;
        this.locked = locked;
    }

    /** A map centred on the grid cell (of 128 << scale blocks) that holds x, z, as the game aligns new maps. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, ResourceKey<Level> dimension) {
        int size = SIZE << Math.max(0, Math.min(4, scale));
        int centerX = Math.floorDiv((int) Math.floor(x) + 64, size) * size + size / 2 - 64;
        int centerZ = Math.floorDiv((int) Math.floor(z) + 64, size) * size + size / 2 - 64;
        return new MapItemSavedData(centerX, centerZ, scale, dimension, false);
    }

    public MapItemSavedData locked() {
        MapItemSavedData copy = new MapItemSavedData(centerX, centerZ, scale, dimension, true);
        System.arraycopy(colors, 0, copy.colors, 0, colors.length);
        return copy;
    }

    public void setColor(int x, int z, byte color) {
        colors[x + z * SIZE] = color;
    }

    public byte getColor(int x, int z) {
        return colors[x + z * SIZE];
    }
}
