// Stand-in for Mojang's NativeImage: an image held as ARGB pixels in memory (no native buffer).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Bad image size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        // clear is ignored here: a Java array always starts zeroed, while the game's image leaves
        // its memory unset when clear is false.
        this.pixels = new int[width * height];
    }

    // Decodes a PNG (or any format the JDK reads).
    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // Colours are ARGB.
    public int getPixel(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixel(int x, int y, int color) {
        pixels()[index(x, y)] = color;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
