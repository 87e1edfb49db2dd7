// Stand-in for Fabric API's HudElementRegistry: the HUD layers in drawing order, the mods' beside the game's.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private record Layer(Identifier id, HudElement element) {
    }

    /**
     * Only the chat layer is listed, so anchoring to any other game layer throws in this stub,
     * whereas Fabric API knows every vanilla layer.
     */
    private static final List<Layer> LAYERS = new ArrayList<>(List.of(new Layer(VanillaHudElements.CHAT, null)));

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier anchor, Identifier id, HudElement element) {
        LAYERS.add(index(anchor), new Layer(id, element));
    }

    public static void attachElementAfter(Identifier anchor, Identifier id, HudElement element) {
        LAYERS.add(index(anchor) + 1, new Layer(id, element));
    }

    /** Draws the mods' layers in order (the game's own draw nothing here). */
    public static void render(GuiGraphicsExtractor graphics, float delta) {
        for (Layer layer : List.copyOf(LAYERS)) if (layer.element != null) layer.element.render(graphics, delta);
    }

    private static int index(Identifier anchor) {
        for (int index = 0; index < LAYERS.size(); index++) if (LAYERS.get(index).id.equals(anchor)) return index;
        throw new IllegalArgumentException("Unknown HUD element " + anchor);
    }

    @FunctionalInterface
    public interface HudElement {
        void render(GuiGraphicsExtractor graphics, float delta);
    }
}
