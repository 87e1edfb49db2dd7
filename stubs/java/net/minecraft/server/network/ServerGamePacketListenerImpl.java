// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server.
// What the server sends goes to the Remote the host gave when the player joined (its stand-in client).
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    // The other end of the connection.
    public interface Remote {
        // The configuration phase, before the player enters the game: the client may announce the
        // channels it receives (ServerPlayNetworking.announce).
        default void configure(ServerGamePacketListenerImpl connection) {
        }

        void send(Packet<?> packet);

        void sendCustomPayload(Identifier id, byte[] data);

        void disconnect(Component reason);
    }

    // Replaced by the new player object when the player respawns.
    public ServerPlayer player;
    private final MinecraftServer server;
    private final Remote remote;
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, Remote remote, ServerPlayer player) {
        this.server = server;
        this.remote = remote;
        this.player = player;
    }

    public boolean isConnected() {
        return disconnectReason == null;
    }

    public Component getDisconnectReason() {
        return disconnectReason;
    }

    public void send(Packet<?> packet) {
        if (isConnected()) remote.send(packet);
    }

    public void sendCustomPayload(Identifier id, byte[] data) {
        if (isConnected()) remote.sendCustomPayload(id, data);
    }

    // Moves the player and tells the client where it now is.
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // This stub only moves the player and sends nothing, unlike Minecraft, which sends a
        // position packet and waits for the client to confirm it.
        player.snapTo(x, y, z, yRot, xRot);
    }

    // Closes the connection: the client learns why, then the player leaves the server.
    public void disconnect(Component reason) {
        if (!isConnected()) return;
        disconnectReason = reason;
        remote.disconnect(reason);
        onDisconnect();
    }

    private void onDisconnect() {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("multiplayer.player.left", player.getName()), false);
        player.disconnect();
        server.getPlayerList().remove(player);
    }
}
