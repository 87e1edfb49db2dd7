// Stand-in for Minecraft's ScreenRectangle: an area of the screen in GUI pixels.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
    private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);

    public static ScreenRectangle empty() {
        return EMPTY;
    }

    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    public boolean containsPoint(int x, int y) {
        return x >= left && x < right() && y >= top && y < bottom();
    }

    // The shared area, or null when the two do not overlap.
    public ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left, other.left);
        int t = Math.max(top, other.top);
        int r = Math.min(right(), other.right());
        int b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }
}
