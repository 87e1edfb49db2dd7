/*
 * Holds one immutable page of downsampled ARGB terrain, keyed by a page whose level is collapsed
 * to step 0 or below. with blends one full-resolution tile into a copy, averaging each
 * blocksPerPixel square into one pixel. When nothing changes it returns the same instance, so
 * callers can detect a no-op by identity. Colour arrays are cloned on the way in and on the way
 * out.
 */
package ru.elrirel.map;

import java.util.Arrays;

import ru.elrirel.territory.TerritoryMap;

/** Downsampled terrain page for zoomed-out atlas levels. */
public final class SurfaceOverview {
    private final SurfaceAtlas.Page page;
    private final int[] colors;

    public SurfaceOverview(SurfaceAtlas.Page page, int[] colors) {
        this.page = canonical(page);
        if (colors.length != SurfaceAtlas.TEXTURE_SIZE * SurfaceAtlas.TEXTURE_SIZE)
            throw new IllegalArgumentException("Invalid overview size");
        this.colors = colors.clone();
    }

    /**
     * Steps 1 and 2 share step 0's 256-block pages, so mapping them to step 0 keeps x and z on the
     * same area and lets one overview serve all three.
     */
    public static SurfaceAtlas.Page canonical(SurfaceAtlas.Page page) {
        return new SurfaceAtlas.Page(SurfaceAtlas.atStep(Math.min(0, page.level().step())), page.x(), page.z());
    }

    public static SurfaceOverview empty(SurfaceAtlas.Page page) {
        return new SurfaceOverview(page, new int[SurfaceAtlas.TEXTURE_SIZE * SurfaceAtlas.TEXTURE_SIZE]);
    }

    public SurfaceAtlas.Page page() { return page; }
    public int color(int x, int z) { return colors[z * SurfaceAtlas.TEXTURE_SIZE + x]; }
    public int[] colors() { return colors.clone(); }

    public SurfaceOverview with(SurfaceTile tile) {
        TerritoryMap.Chunk chunk = new TerritoryMap.Chunk(tile.x(), tile.z());
        if (!page.contains(chunk)) throw new IllegalArgumentException("Tile outside overview");
        int[] next = colors.clone();
        int factor = page.level().blocksPerPixel(), size = 16 / factor;
        int chunks = page.level().pageBlocks() / 16;
        // floorMod places the tile inside the page even for negative chunk coordinates.
        int left = Math.floorMod(tile.x(), chunks) * size, top = Math.floorMod(tile.z(), chunks) * size;
        for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) {
            long a = 0, r = 0, g = 0, b = 0;
            for (int dz = 0; dz < factor; dz++) for (int dx = 0; dx < factor; dx++) {
                int color = tile.color(x * factor + dx, z * factor + dz);
                a += color >>> 24;
                r += color >> 16 & 0xFF;
                g += color >> 8 & 0xFF;
                b += color & 0xFF;
            }
            int count = factor * factor;
            next[(top + z) * SurfaceAtlas.TEXTURE_SIZE + left + x] =
                    (int) (a / count) << 24 | (int) (r / count) << 16
                            | (int) (g / count) << 8 | (int) (b / count);
        }
        return Arrays.equals(next, colors) ? this : new SurfaceOverview(page, next);
    }
}
