// Stand-in for Minecraft's Screen: a full-window GUI with widgets. Input goes to the widgets the way the game
// routes it: a click to the first widget that takes it (which then gets the focus), keys and typed text to
// the focused widget, Escape closes the screen, Tab moves the focus.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    // Called when the screen is shown (again) or the window changes: the widgets are built anew.
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    // Called when another screen replaces this one.
    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean isInGameUi() {
        return false;
    }

    // Drawing: the widgets in the order they were added.
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // No background is drawn first, unlike the game's Screen, which renders one before the
        // widgets.
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    // Widgets

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(widget);
        if (focused == widget) setFocused(null);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
    }

    public List<GuiEventListener> children() {
        return List.copyOf(children);
    }

    // Focus

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    // Input

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                // The action may have rebuilt the screen; only a widget still on it takes the focus.
                if (children.contains(child)) setFocused(child);
                if (event.button() == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        return focused != null && focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, deltaX, deltaY);
    }

    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, horizontal, vertical)) return true;
        }
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) return true;
        // Only Tab moves the focus here; the game's Screen also moves it with the arrow keys.
        if (event.key() == InputConstants.KEY_TAB) {
            moveFocus(event.hasShiftDown() ? -1 : 1);
            return true;
        }
        return false;
    }

    public boolean keyReleased(KeyEvent event) {
        return focused != null && focused.keyReleased(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    public boolean preeditUpdated(PreeditEvent event) {
        return focused != null && focused.preeditUpdated(event);
    }

    // Tab order: the children that are visible and active widgets, in the order they were added.
    private void moveFocus(int step) {
        List<GuiEventListener> order = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.isActive()) order.add(child);
        }
        if (order.isEmpty()) return;
        int index = order.indexOf(focused);
        int next = index < 0 ? (step > 0 ? 0 : order.size() - 1) : Math.floorMod(index + step, order.size());
        setFocused(order.get(next));
    }
}
