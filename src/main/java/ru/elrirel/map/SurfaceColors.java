/*
 * Packed ARGB colour arithmetic: per-channel multiplying, brightness scaling, alpha compositing
 * and a height-based shading factor.
 */
package ru.elrirel.map;

public final class SurfaceColors {
    private SurfaceColors() {}

    public static int tint(int color, int tint) {
        return color & 0xFF000000
                | ((color >> 16 & 0xFF) * (tint >> 16 & 0xFF) / 255) << 16
                | ((color >> 8 & 0xFF) * (tint >> 8 & 0xFF) / 255) << 8
                | (color & 0xFF) * (tint & 0xFF) / 255;
    }

    public static int shade(int color, double light) {
        return color & 0xFF000000
                | (int) Math.clamp((color >> 16 & 0xFF) * light, 0, 255) << 16
                | (int) Math.clamp((color >> 8 & 0xFF) * light, 0, 255) << 8
                | (int) Math.clamp((color & 0xFF) * light, 0, 255);
    }

    /**
     * Source-over blend: an opaque bottom under a top of alpha 40 gets weight 215, for a total
     * alpha of 255, and channels are alpha-weighted averages. Two transparent inputs return 0,
     * which avoids dividing by zero.
     */
    public static int over(int top, int bottom) {
        int a = top >>> 24, b = (bottom >>> 24) * (255 - a) / 255, total = a + b;
        if (total == 0) return 0;
        return total << 24
                | ((top >> 16 & 0xFF) * a + (bottom >> 16 & 0xFF) * b) / total << 16
                | ((top >> 8 & 0xFF) * a + (bottom >> 8 & 0xFF) * b) / total << 8
                | ((top & 0xFF) * a + (bottom & 0xFF) * b) / total;
    }

    /** Compresses height differences into a bounded shading factor. */
    public static double relief(int height, int north, int west) {
        return Math.clamp(1 + Math.atan((north + west - 2.0 * height) * 0.45) * 0.24, 0.64, 1.30);
    }
}
