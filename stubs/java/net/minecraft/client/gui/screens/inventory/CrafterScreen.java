// Stand-in for Minecraft's CrafterScreen: the crafter's grid (slots 0–8) and the player's inventory (9–44),
// listed by AbstractContainerScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CrafterMenu;

public class CrafterScreen extends AbstractContainerScreen<CrafterMenu> {
    public CrafterScreen(CrafterMenu menu, Inventory inventory, Component title) {
        super(menu, title);
    }

    @Override
    protected boolean shown(int slot) {
        return slot < 9;
    }
}
