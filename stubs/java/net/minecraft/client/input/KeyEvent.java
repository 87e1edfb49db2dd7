// Stand-in for Minecraft's KeyEvent: a key press (GLFW key code, scan code, modifier bits).
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() {
        return key == InputConstants.KEY_ESCAPE;
    }

    // Enter on either keyboard part.
    public boolean isConfirmation() {
        return key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER;
    }

    // What presses a focused button: Enter or space.
    public boolean isSelection() {
        return isConfirmation() || key == InputConstants.KEY_SPACE;
    }

    /**
     * Control only; the game takes Command instead on macOS.
     */
    public boolean hasControlDown() {
        return (modifiers & InputConstants.MOD_CONTROL) != 0;
    }

    public boolean hasShiftDown() {
        return (modifiers & InputConstants.MOD_SHIFT) != 0;
    }

    public boolean isCopy() {
        return key == InputConstants.KEY_C && hasControlDown() && !hasShiftDown();
    }

    public boolean isCut() {
        return key == InputConstants.KEY_X && hasControlDown() && !hasShiftDown();
    }

    public boolean isPaste() {
        return key == InputConstants.KEY_V && hasControlDown() && !hasShiftDown();
    }

    public boolean isSelectAll() {
        return key == InputConstants.KEY_A && hasControlDown() && !hasShiftDown();
    }
}
