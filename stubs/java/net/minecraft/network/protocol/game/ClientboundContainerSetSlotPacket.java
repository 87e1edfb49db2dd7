// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: one changed slot of an open menu, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item)
        implements Packet<ClientGamePacketListener> {
    public ClientboundContainerSetSlotPacket {
        item = item.copy();
    }

    public int getContainerId() {
        return containerId;
    }

    public int getStateId() {
        return stateId;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return item;
    }
}
