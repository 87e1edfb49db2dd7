// Stand-in for Minecraft's TitleScreen: the screen a client shows when it is not in a world.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    /**
     * No buttons, unlike the game's title screen.
     */
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, height / 4, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
