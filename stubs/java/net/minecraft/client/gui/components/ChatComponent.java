// Stand-in for Minecraft's ChatComponent: the chat lines a client has received, newest last.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private static final int MAX_MESSAGES = 100;
    private static final int SHOWN = 10;

    private final List<Component> messages = new ArrayList<>();

    public synchronized void addMessage(Component message) {
        messages.add(message);
        if (messages.size() > MAX_MESSAGES) messages.removeFirst();
    }

    // A message made by the client itself, not sent by the server.
    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }

    public synchronized List<Component> getMessages() {
        return List.copyOf(messages);
    }

    // The latest lines at the bottom left of the screen.
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        List<Component> recent = getMessages();
        recent = recent.subList(Math.max(0, recent.size() - SHOWN), recent.size());
        // Always the last ten lines; Minecraft hides old ones while chat is closed.
        int y = graphics.guiHeight() - 40 - recent.size() * font.lineHeight;
        for (Component message : recent) {
            graphics.text(font, message, 4, y, 0xFFFFFFFF, true);
            y += font.lineHeight;
        }
    }
}
