// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates (hurt flash, white flash).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    // u = 0 (no white flash), v = 10 (not hurt), packed as v << 16 | u.
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
