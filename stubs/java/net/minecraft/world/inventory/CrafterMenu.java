// Stand-in for Minecraft's CrafterMenu: a crafter's 3x3 grid (slots 0-8, its block entity's items), the player's
// inventory (9-35) and hotbar (36-44). The crafter crafts when powered, not from this menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CrafterMenu extends AbstractContainerMenu {
    private final Container container;

    public CrafterMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(9));
    }

    public CrafterMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.CRAFTER_3x3, containerId);
        this.container = container;
        for (int slot = 0; slot < 9; slot++) addSlot(new Slot(container, slot, 26 + slot % 3 * 18, 17 + slot / 3 * 18));
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking never moves anything in this stub, unlike Minecraft, which moves the
        // stack between the grid and the inventory.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }
}
