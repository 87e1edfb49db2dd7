// Stand-in for Minecraft's CraftingScreen: the crafting table's result (slot 0), its 3×3 grid (1–9) and the
// player's inventory (10–45), listed by AbstractContainerScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;

public class CraftingScreen extends AbstractContainerScreen<CraftingMenu> {
    public CraftingScreen(CraftingMenu menu, Inventory inventory, Component title) {
        super(menu, title);
    }

    @Override
    protected boolean shown(int slot) {
        return slot == CraftingMenu.RESULT_SLOT;
    }
}
