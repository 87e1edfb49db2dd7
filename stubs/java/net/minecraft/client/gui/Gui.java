// Stand-in for Minecraft's Gui: the open screen (none while playing) and the HUD.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    // The old screen is told it was removed, the new one is built for the window's size.
    // Without a world there is always a screen: null becomes the title screen; while the player is dead, the death screen.
    public void setScreen(Screen next) {
        if (next == null && minecraft.level == null) next = new TitleScreen();
        if (next == null && minecraft.player != null && minecraft.player.isDeadOrDying()) next = new DeathScreen(null);
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    // One frame of GUI: the HUD under the open screen.
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft.level != null) hud.extractRenderState(graphics, partialTick);
        if (screen != null) screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
