/*
 * Exchanges a protocol number and a version string of at most 64 characters, written as a varint
 * and a length-limited string, with no other checks on either value.
 */
package ru.elrirel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record HelloPayload(int protocol, String version) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HelloPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("elrirel", "hello_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HelloPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeVarInt(payload.protocol());
                // A version longer than 64 characters makes encoding fail instead of being cut.
                buffer.writeUtf(payload.version(), 64);
            }, buffer -> new HelloPayload(buffer.readVarInt(), buffer.readUtf(64)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
