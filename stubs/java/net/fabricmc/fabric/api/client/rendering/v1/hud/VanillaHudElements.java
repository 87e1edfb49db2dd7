// Stand-in for Fabric API's VanillaHudElements: the ids of the game's own HUD layers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    /**
     * Only the chat layer is defined here; Fabric API defines an id for every vanilla HUD layer.
     */
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");

    private VanillaHudElements() {
    }
}
