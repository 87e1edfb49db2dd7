package ru.elrirel;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** A client that has the mod's channels but never says hello, so it is not compatible; it keeps why it was dropped. */
public final class SilentClient implements ServerGamePacketListenerImpl.Remote {
    /**
     * Null until the server disconnects this client.
     */
    public Component reason;

    @Override
    public void configure(ServerGamePacketListenerImpl connection) {
        // The mod's channels are announced so the client looks modded, yet it never sends a hello.
        ServerPlayNetworking.announce(connection.player, ClientPlayNetworking.getGlobalReceivers());
    }

    /**
     * Outgoing packets are dropped.
     */
    @Override
    public void send(Packet<?> packet) {
    }

    @Override
    public void sendCustomPayload(Identifier id, byte[] data) {
    }

    @Override
    public void disconnect(Component reason) {
        this.reason = reason;
    }
}
