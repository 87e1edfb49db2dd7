// Stand-in for Minecraft's DeathScreen: shown while the client's player is dead (with the cause when it died just now);
// its button asks the server to respawn it, and the screen closes when the player is alive again.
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
        // Active at once, unlike the game's screen, which enables its buttons after 20 ticks.
        addRenderableWidget(Button.builder(Component.literal("Возродиться"), button -> {
            minecraft.player.respawn();
            button.active = false;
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
        if (causeOfDeath != null) graphics.centeredText(font, causeOfDeath, width / 2, 85, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
