// Stand-in for Mojang's Window: the window's size in pixels and the GUI scale (no real window is opened).
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        setSize(width, height);
        setGuiScale(guiScale);
    }

    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Bad window size: " + width + "x" + height);
        this.width = width;
        this.height = height;
    }

    public void setGuiScale(int guiScale) {
        if (guiScale <= 0) throw new IllegalArgumentException("Bad GUI scale: " + guiScale);
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    // The size in GUI pixels, which screens lay themselves out in.
    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
