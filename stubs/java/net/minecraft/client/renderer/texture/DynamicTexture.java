// Stand-in for Minecraft's DynamicTexture: a texture made from an image in memory; upload() counts the uploads
// a real client would make after the pixels changed.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        upload();
    }

    public String label() {
        return label.get();
    }

    // The image, or null once the texture is closed.
    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        if (pixels == null) throw new IllegalStateException("Texture " + label() + " has no image");
        uploads++;
    }

    public int uploads() {
        return uploads;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
