// Stand-in for Minecraft's ContainerSynchronizer: how a server menu tells its client about changes
// (the server player sets one that sends packets).
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data);

    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
