// Stand-in for Minecraft's AbstractContainerScreen: a menu's screen. No pixels: each slot is drawn as its item and
// a text line with the slot's number; empty slots are left out unless the screen always shows them.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Clicks reach no slot here; the game's screen turns them into slot clicks.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    // Whether an empty slot is still listed (a result slot).
    protected abstract boolean shown(int slot);

    @Override
    public T getMenu() {
        return menu;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, title, 8, 6, 0xff404040, false);
        for (int slot = 0; slot < menu.slots.size(); slot++) {
            ItemStack stack = menu.getSlot(slot).getItem();
            if (stack.isEmpty() && !shown(slot)) continue;
            graphics.item(stack, 8, 20 + slot * 10);
            graphics.text(font, slot + ": " + (stack.isEmpty() ? "—" : stack.toString()), 28, 20 + slot * 10, 0xff404040, false);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    // Closing the screen closes the menu on the server too (the inputs go back to the inventory).
    @Override
    public void onClose() {
        minecraft.player.closeContainer();
    }
}
