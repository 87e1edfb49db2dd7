// Stand-in for Minecraft's ModelFeatureRenderer: only its crumbling (block breaking) overlay record is used.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    // How far a block is broken (0..9) while a player mines it.
    public record CrumblingOverlay(int progress) {
    }
}
