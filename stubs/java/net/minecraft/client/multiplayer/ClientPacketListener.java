// Stand-in for Minecraft's ClientPacketListener: the client end of the game connection. This shell holds the
// client's level and queues what the client sends to the server (container button clicks and closes) until
// the transport takes it; the transport itself is added by the host.
package net.minecraft.client.multiplayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Queue<Serverbound> outgoing = new ConcurrentLinkedQueue<>();
    private ClientLevel level;
    private volatile boolean closed;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // What the client asks of the server.
    public sealed interface Serverbound permits ContainerButtonClick, ContainerClose, CustomPayload, PlayerInput, PerformRespawn {
    }

    // A mod's payload, already encoded through its codec.
    public record CustomPayload(net.minecraft.resources.Identifier id, byte[] data) implements Serverbound {
    }

    // A click on a menu button (AbstractContainerMenu.clickMenuButton on the server).
    public record ContainerButtonClick(int containerId, int buttonId) implements Serverbound {
    }

    // The player closed the open menu.
    public record ContainerClose(int containerId) implements Serverbound {
    }

    // The movement keys held; here only Shift (sneak, get off a vehicle).
    public record PlayerInput(boolean shift) implements Serverbound {
    }

    // The dead player asks to respawn.
    public record PerformRespawn() implements Serverbound {
    }

    private java.util.Set<net.minecraft.resources.Identifier> serverChannels = java.util.Set.of();

    // The channels the server receives, as it announced them when the client joined.
    public java.util.Set<net.minecraft.resources.Identifier> serverChannels() {
        return serverChannels;
    }

    public void setServerChannels(java.util.Set<net.minecraft.resources.Identifier> channels) {
        serverChannels = java.util.Set.copyOf(channels);
    }

    public void sendPayload(net.minecraft.resources.Identifier id, byte[] data) {
        send(new CustomPayload(id, data));
    }

    public ClientLevel getLevel() {
        return level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    // Nothing is sent once the connection is closed.
    public void send(Serverbound message) {
        // Messages are only queued here until pollOutgoing takes them, while the game's listener
        // hands each packet straight to its connection.
        if (!closed) outgoing.add(message);
    }

    // The oldest message not yet taken by the transport, or null.
    public Serverbound pollOutgoing() {
        return outgoing.poll();
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
