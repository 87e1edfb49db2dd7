// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each custom payload channel, per direction.
// Also encodes and decodes payloads through those codecs for the stand-in's connections.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY =
            new PayloadTypeRegistry<>("serverbound play", RegistryFriendlyByteBuf::new);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY =
            new PayloadTypeRegistry<>("clientbound play", RegistryFriendlyByteBuf::new);

    private final String name;
    private final BiFunction<ByteBuf, RegistryAccess, B> buffers;
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name, BiFunction<ByteBuf, RegistryAccess, B> buffers) {
        this.name = name;
        this.buffers = buffers;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    /**
     * Returns nothing here, while Fabric API's register returns the type paired with its codec;
     * registering an id twice throws in both.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null)
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered for " + name);
    }

    /** Channels with a codec in this direction. */
    public Set<Identifier> ids() {
        return Set.copyOf(codecs.keySet());
    }

    /** Writes the payload through its registered codec and returns the bytes. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload, RegistryAccess access) {
        Identifier id = payload.type().id();
        var codec = (StreamCodec<? super B, CustomPacketPayload>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered for " + name);
        ByteBuf bytes = Unpooled.buffer();
        try {
            codec.encode(buffers.apply(bytes, access), payload);
            byte[] result = new byte[bytes.readableBytes()];
            bytes.readBytes(result);
            return result;
        } finally {
            bytes.release();
        }
    }

    /** Reads a payload of the channel from the bytes; all bytes must be used. */
    public CustomPacketPayload decode(Identifier id, byte[] data, RegistryAccess access) {
        var codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered for " + name);
        ByteBuf bytes = Unpooled.wrappedBuffer(data);
        CustomPacketPayload payload = codec.decode(buffers.apply(bytes, access));
        if (bytes.isReadable())
            throw new IllegalArgumentException("Payload " + id + " left " + bytes.readableBytes() + " bytes unread");
        if (!payload.type().id().equals(id))
            throw new IllegalArgumentException("Payload " + id + " decoded as " + payload.type().id());
        return payload;
    }
}
