// Stand-in for Fabric API's ServerPlayNetworking: server-side receivers of custom payloads and sending to players.
// Payloads travel as bytes through the codecs in PayloadTypeRegistry; a sent payload is handed to the player's
// connection (ServerGamePacketListenerImpl.sendCustomPayload). The host side calls announce(...) with the channels
// a client can receive (before the player joins, as the real handshake does) and receive(...) with the bytes
// a client sent.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    // Channels each player's client announced it can receive; a respawned player object keeps them.
    private static final Map<ServerPlayer, Set<Identifier>> ANNOUNCED = Collections.synchronizedMap(new WeakHashMap<>());

    static {
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            Set<Identifier> channels = ANNOUNCED.get(oldPlayer);
            if (channels != null) ANNOUNCED.put(newPlayer, channels);
        });
    }

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().ids().contains(type.id()))
            throw new IllegalArgumentException("No serverbound payload type registered for " + type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Channels the server has receivers for, which clients may send on. */
    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Set<Identifier> channels = ANNOUNCED.get(player);
        return channels != null && channels.contains(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection == null) throw new IllegalStateException("Player " + player.getUUID() + " has no connection");
        byte[] data = PayloadTypeRegistry.clientboundPlay().encode(payload, player.registryAccess());
        player.connection.sendCustomPayload(payload.type().id(), data);
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    /** Host side: the player's client can receive these channels (replaces what it announced before). */
    public static void announce(ServerPlayer player, Collection<Identifier> channels) {
        ANNOUNCED.put(player, Set.copyOf(channels));
    }

    /** Host side: a payload the player's client sent; decoded and given to its receiver. False if none listens. */
    @SuppressWarnings("unchecked")
    public static boolean receive(ServerPlayer player, Identifier id, byte[] data) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (handler == null) return false;
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(id, data, player.registryAccess());
        // The receiver runs on the calling thread here; Fabric API runs play payload receivers on
        // the server thread.
        handler.receive(payload, new Context() {
            @Override
            public ServerPlayer player() {
                return player;
            }

            @Override
            public MinecraftServer server() {
                return player.level().getServer();
            }

            @Override
            public PacketSender responseSender() {
                return getSender(player);
            }
        });
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        ServerPlayer player();

        MinecraftServer server();

        PacketSender responseSender();
    }
}
