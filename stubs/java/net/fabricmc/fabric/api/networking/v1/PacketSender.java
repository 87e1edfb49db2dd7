// Stand-in for Fabric API's PacketSender: sends payloads to one connection.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
