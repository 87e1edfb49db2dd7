// Stand-in for Minecraft's GuiEventListener: something on a screen that takes mouse, key and text input.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;

/**
 * Each input handler defaults to declining its event by returning false, so an implementation
 * overrides only what it handles but must supply the focus pair.
 */
public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    default boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    default boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return false;
    }

    default boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return false;
    }

    default boolean keyPressed(KeyEvent event) {
        return false;
    }

    default boolean keyReleased(KeyEvent event) {
        return false;
    }

    default boolean charTyped(CharacterEvent event) {
        return false;
    }

    default boolean preeditUpdated(PreeditEvent event) {
        return false;
    }

    default boolean isMouseOver(double x, double y) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
