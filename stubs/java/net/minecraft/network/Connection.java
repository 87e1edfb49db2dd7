// Stand-in for Minecraft's Connection, in memory: links a stand-in client (Minecraft) in this JVM to its player
// on a server. What the server sends is handled by the client on its next tick, what the client sends by the
// server on its next tick; mods' payloads travel as bytes through their codecs. The host calls join, tick, leave.
package net.minecraft.network;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Unlike Minecraft's Connection over a Netty channel, packets cross here as objects run on the
 * other side's executor, and only custom payloads travel as bytes.
 */
public final class Connection implements ServerGamePacketListenerImpl.Remote {
    private final MinecraftServer server;
    private final Minecraft client;
    private final ClientPacketListener listener;
    private ServerGamePacketListenerImpl serverSide;
    private Component disconnectReason;
    private boolean shift;

    private Connection(MinecraftServer server, Minecraft client) {
        this.server = server;
        this.client = client;
        this.listener = new ClientPacketListener(client);
    }

    /** A client joins the server as the named (offline) player; the client enters the game and says so to the mods. */
    public static Connection join(MinecraftServer server, Minecraft client, String name) {
        Connection link = new Connection(server, client);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name));
        link.serverSide = server.getPlayerList().placeNewPlayer(link, player);
        if (link.serverSide != null) client.runAs(link::enterGame);
        return link;
    }

    @Override
    public void configure(ServerGamePacketListenerImpl connection) {
        ServerPlayNetworking.announce(connection.player, ClientPlayNetworking.getGlobalReceivers());
        listener.setServerChannels(ServerPlayNetworking.getGlobalReceivers());
    }

    private void enterGame() {
        ServerPlayer player = serverSide.player;
        ClientLevel level = new ClientLevel(listener, player.level());
        listener.setLevel(level);
        LocalPlayer local = new LocalPlayer(client, level, listener, player.getGameProfile());
        local.setId(player.getId());
        local.setHealth(player.getHealth());
        local.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        level.addFreshEntity(local);
        client.level = level;
        client.player = local;
        client.gameMode = new MultiPlayerGameMode(client, listener);
        client.setConnection(listener);
        client.setCurrentServer(new net.minecraft.client.multiplayer.ServerData("Minecraft Server", "localhost")); // as picked from the server list
        client.gui.setScreen(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, ClientPlayNetworking::send, client);
    }

    /** One tick of the link: the client follows its player and the entities it sees, runs what reached it, and its messages go out. */
    public void tick() {
        if (serverSide == null) return;
        if (serverSide.isConnected() && client.player != null) client.runAs(this::follow);
        client.runAs(client::tick);
        if (listener.isClosed() && serverSide.isConnected())
            server.execute(() -> serverSide.disconnect(Component.translatable("multiplayer.disconnect.quitting")));
        for (ClientPacketListener.Serverbound message; (message = listener.pollOutgoing()) != null; ) {
            ClientPacketListener.Serverbound sent = message;
            server.execute(() -> handle(serverSide.player, sent));
        }
    }

    /** The client leaves the server. */
    public void leave() {
        if (serverSide != null) serverSide.disconnect(Component.translatable("multiplayer.disconnect.quitting"));
        tick();
    }

    public ServerPlayer player() {
        return serverSide == null ? null : serverSide.player;
    }

    public Minecraft client() {
        return client;
    }

    /** Why the server closed the connection, or null while connected. */
    public Component disconnectReason() {
        return disconnectReason;
    }

    // The client's level, position and health follow the player on the server (dimension changes, teleports, death).
    private void follow() {
        ServerPlayer player = serverSide.player;
        if (client.level == null || client.level.source() != player.level()) {
            ClientLevel level = new ClientLevel(listener, player.level());
            listener.setLevel(level);
            level.addFreshEntity(client.player);
            client.level = level;
        }
        client.player.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        client.player.setHealth(player.getHealth());
        client.level.follow(client.player, player);
        // Respawned: the death screen closes.
        if (client.gui.screen() instanceof DeathScreen && !player.isDeadOrDying()) client.gui.setScreen(null);
        // Held movement keys go to the server when they change (here Shift).
        if (client.options.keyShift.isDown() != shift) {
            shift = !shift;
            listener.send(new ClientPacketListener.PlayerInput(shift));
        }
    }

    private static void handle(ServerPlayer player, ClientPacketListener.Serverbound message) {
        AbstractContainerMenu menu = player.containerMenu;
        switch (message) {
            case ClientPacketListener.ContainerButtonClick click -> {
                if (menu.containerId == click.containerId() && menu.stillValid(player)
                        && menu.clickMenuButton(player, click.buttonId())) menu.broadcastChanges();
            }
            case ClientPacketListener.ContainerClose close -> {
                if (menu.containerId == close.containerId()) player.doCloseContainer();
            }
            case ClientPacketListener.PlayerInput input -> player.setShiftKeyDown(input.shift());
            case ClientPacketListener.PerformRespawn respawn -> {
                if (player.isDeadOrDying()) player.level().getServer().getPlayerList().respawn(player, false);
            }
            case ClientPacketListener.CustomPayload payload -> ServerPlayNetworking.receive(player, payload.id(), payload.data());
        }
    }

    @Override
    public void send(Packet<?> packet) {
        client.execute(() -> apply(packet));
    }

    @Override
    public void sendCustomPayload(Identifier id, byte[] data) {
        client.execute(() -> ClientPlayNetworking.receive(client, id, data));
    }

    @Override
    public void disconnect(Component reason) {
        disconnectReason = reason;
        client.execute(() -> {
            if (listener.isClosed()) return;
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, client);
            listener.close();
            client.disconnect(null, false);
        });
    }

    private void apply(Packet<?> packet) {
        LocalPlayer player = client.player;
        if (player == null) return;
        // Only these six packet types have any effect on the client here; every other packet is
        // dropped, whereas Minecraft's client has a handler for each type.
        switch (packet) {
            case ClientboundOpenScreenPacket open -> MenuScreens.create(open.type(), client, open.containerId(), open.title());
            case ClientboundContainerSetSlotPacket slot -> {
                if (slot.containerId() == -1) player.containerMenu.setCarried(slot.item());
                else if (slot.containerId() == player.containerMenu.containerId)
                    player.containerMenu.setItem(slot.slot(), slot.stateId(), slot.item());
                else if (slot.containerId() == player.inventoryMenu.containerId)
                    player.inventoryMenu.setItem(slot.slot(), slot.stateId(), slot.item());
            }
            case ClientboundContainerSetDataPacket data -> {
                if (data.containerId() == player.containerMenu.containerId) player.containerMenu.setData(data.id(), data.value());
            }
            case ClientboundContainerClosePacket close -> {
                if (close.containerId() == player.containerMenu.containerId) player.clientSideCloseContainer();
            }
            case ClientboundPlayerCombatKillPacket kill -> client.gui.setScreen(new DeathScreen(kill.message()));
            case ClientboundSystemChatPacket chat -> {
                if (chat.overlay()) client.gui.hud.setOverlayMessage(chat.content());
                else client.gui.hud.getChat().addMessage(chat.content());
            }
            default -> { }
        }
    }
}
