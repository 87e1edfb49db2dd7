// Stand-in for the in-game HUD of Minecraft's Gui: an ordered list of layers drawn over the world
// (vanilla ones: the overlay message, the chat, the player list), the chat itself, and whether the HUD is hidden.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

public class Hud {
    public static final Identifier OVERLAY_MESSAGE = Identifier.withDefaultNamespace("overlay_message");
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");
    public static final Identifier PLAYER_LIST = Identifier.withDefaultNamespace("player_list");

    // One layer of the HUD.
    @FunctionalInterface
    public interface Layer {
        void extractRenderState(GuiGraphicsExtractor graphics, float partialTick);
    }

    private record Entry(Identifier id, Layer layer) {
    }

    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private final PlayerTabOverlay tabList;
    private final List<Entry> layers = new ArrayList<>();
    private Component overlayMessage;
    private int overlayMessageTime;
    private boolean hidden;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.tabList = new PlayerTabOverlay(minecraft);
        // The action bar is drawn white at full opacity for its whole life here, while Minecraft
        // fades it out over its last ticks.
        layers.add(new Entry(OVERLAY_MESSAGE, (graphics, partialTick) -> {
            if (overlayMessage != null) {
                graphics.centeredText(minecraft.font, overlayMessage, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
            }
        }));
        layers.add(new Entry(CHAT, (graphics, partialTick) -> chat.extractRenderState(graphics, minecraft.font)));
        layers.add(new Entry(PLAYER_LIST, (graphics, partialTick) -> {
            // Holding the player-list key is enough here; Minecraft also keeps the list hidden on
            // a local server with one listed player and no list objective.
            if (minecraft.options.keyPlayerList.isDown() && minecraft.level != null) {
                Scoreboard scoreboard = minecraft.level.getScoreboard();
                Objective objective = scoreboard.getDisplayObjective(DisplaySlot.LIST);
                tabList.extractRenderState(graphics, graphics.guiWidth(), scoreboard, objective);
            }
        }));
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public ChatComponent getChat() {
        return chat;
    }

    // The action-bar line above the hotbar, shown for 60 ticks.
    public void setOverlayMessage(Component message) {
        this.overlayMessage = message;
        this.overlayMessageTime = 60;
    }

    public void tick() {
        if (overlayMessageTime > 0 && --overlayMessageTime == 0) overlayMessage = null;
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }

    // Layers added by mods go right before or after another layer (at the end when that one is unknown).
    public synchronized void attachBefore(Identifier anchor, Identifier id, Layer layer) {
        layers.add(indexOf(anchor, layers.size()), new Entry(id, layer));
    }

    public synchronized void attachAfter(Identifier anchor, Identifier id, Layer layer) {
        int index = indexOf(anchor, layers.size() - 1);
        layers.add(index + 1, new Entry(id, layer));
    }

    private int indexOf(Identifier id, int fallback) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(id)) return i;
        }
        return fallback;
    }

    // Draws every layer in order, nothing while hidden.
    public void extractRenderState(GuiGraphicsExtractor graphics, float partialTick) {
        if (hidden) return;
        List<Entry> shown;
        synchronized (this) {
            shown = List.copyOf(layers);
        }
        for (Entry entry : shown) entry.layer().extractRenderState(graphics, partialTick);
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.render(graphics, partialTick);
    }
}
