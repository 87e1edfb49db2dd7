// Stand-in for Minecraft's PlayerSkinWidget: a preview of a player model in a skin; recorded as the skin texture
// stretched over the widget.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerSkinWidget extends AbstractWidget {
    private final EntityModelSet models;
    private final Supplier<PlayerSkin> skin;

    public PlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skin) {
        super(0, 0, width, height, Component.empty());
        this.models = models;
        this.skin = skin;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        PlayerSkin shown = skin.get();
        if (shown != null && shown.body() != null) {
            graphics.blit(shown.body().texturePath(), getX(), getY(), getRight(), getBottom(), 0.0F, 1.0F, 0.0F, 1.0F);
        }
    }

    // Only looked at: clicks pass through.
    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // Dragging does not turn the model here, unlike the game's widget, which rotates it.
        return false;
    }
}
