/*
 * A 16 by 16 grid of block colours for one chunk, stored row by row at index z * 16 + x, checked
 * against the world limit and copied on construction and on access.
 */
package ru.elrirel.map;

public record SurfaceTile(int x, int z, int[] colors) {
    public SurfaceTile {
        if (Math.abs((long) x) > Exploration.MAX_CHUNK_COORDINATE
                || Math.abs((long) z) > Exploration.MAX_CHUNK_COORDINATE
                || colors.length != 256)
            throw new IllegalArgumentException("Invalid surface tile");
        colors = colors.clone();
    }

    @Override
    public int[] colors() {
        return colors.clone();
    }

    public int color(int x, int z) {
        return colors[z * 16 + x];
    }
}
