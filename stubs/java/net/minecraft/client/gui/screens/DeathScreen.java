// Stand-in for Minecraft's DeathScreen: shown when the client's player dies; its button asks the server to respawn it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final Component causeOfDeath;

    public DeathScreen(Component causeOfDeath) {
        super(Component.literal("Вы умерли!"));
        this.causeOfDeath = causeOfDeath;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Возродиться"), button -> {
            minecraft.player.respawn();
            minecraft.gui.setScreen(null);
        }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 30, 0xFFFFFFFF);
        graphics.centeredText(font, causeOfDeath, width / 2, 85, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
