// Stand-in helper for Minecraft's packed light values (block light in the low half, sky light in the high half).
package net.minecraft.client.renderer;

public final class LightCoords {
    // The stand-in level has no light engine, so everything is lit as in full daylight.
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightCoords() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }
}
