// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers, and sending to the server of
// the current client (Minecraft.getInstance()) through its connection; payloads pass through their codecs.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /**
     * This stub always replaces the receiver and returns true, whereas Fabric API keeps the first
     * receiver of a channel and returns false on a second registration.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type.id(), handler);
        return true;
    }

    /** The channels the client announces to the server when it connects. */
    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && !connection.isClosed() && connection.serverChannels().contains(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Not connected");
        connection.sendPayload(payload.type().id(), PayloadTypeRegistry.serverboundPlay().encode(payload, RegistryAccess.GLOBAL));
    }

    /** Host side: a payload from the server, decoded and given to its receiver on the client. */
    @SuppressWarnings("unchecked")
    public static void receive(Minecraft client, Identifier id, byte[] data) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (handler == null) return;
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(id, data, RegistryAccess.GLOBAL);
        // The receiver runs on the caller's thread here, whereas Fabric API runs play payload
        // receivers on the client's main thread.
        handler.receive(payload, new Context() {
            @Override
            public Minecraft client() {
                return client;
            }

            @Override
            public LocalPlayer player() {
                return client.player;
            }

            @Override
            public PacketSender responseSender() {
                return ClientPlayNetworking::send;
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }
}
