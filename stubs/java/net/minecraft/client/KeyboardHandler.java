// Stand-in for Minecraft's KeyboardHandler: here the client's clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * Kept in memory per client, not the system clipboard.
     */
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}
