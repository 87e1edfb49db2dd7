// Stand-in for Minecraft's CraftingScreen: the crafting table's result, its 3×3 grid and the player's inventory.
// No pixels: each slot is drawn as its item and a text line with the slot's number (0 the result, 1–9 the grid,
// 10–45 the inventory); empty grid and inventory slots are left out.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;

public class CraftingScreen extends Screen implements MenuAccess<CraftingMenu> {
    private final CraftingMenu menu;

    public CraftingScreen(CraftingMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public CraftingMenu getMenu() {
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
            if (stack.isEmpty() && slot != CraftingMenu.RESULT_SLOT) continue;
            graphics.item(stack, 8, 20 + slot * 10);
            graphics.text(font, slot + ": " + (stack.isEmpty() ? "—" : stack.toString()), 28, 20 + slot * 10, 0xff404040, false);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    // Closing the screen closes the menu on the server too (the grid goes back to the inventory).
    @Override
    public void onClose() {
        minecraft.player.closeContainer();
    }
}
