// Stand-in for Minecraft's DebugScreenOverlay: whether the debug screen (F3) is shown.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean shown;

    public boolean showDebugScreen() {
        return shown;
    }

    public void toggleOverlay() {
        shown = !shown;
    }
}
