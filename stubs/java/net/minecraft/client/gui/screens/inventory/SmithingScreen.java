// Stand-in for Minecraft's SmithingScreen: the smithing table's template (slot 0), base (1), addition (2), result
// (3) and the player's inventory (4–39), listed by AbstractContainerScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.SmithingMenu;

public class SmithingScreen extends AbstractContainerScreen<SmithingMenu> {
    public SmithingScreen(SmithingMenu menu, Inventory inventory, Component title) {
        super(menu, title);
    }

    @Override
    protected boolean shown(int slot) {
        return slot <= SmithingMenu.RESULT_SLOT;
    }
}
