// Stand-in for Minecraft's ClientboundContainerClosePacket: the server closed the open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientGamePacketListener> {
}
