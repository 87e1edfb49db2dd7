/*
 * Carries a client's login or register attempt to the server as a custom packet: a request id,
 * whether it is a registration, the password and its confirmation. The codec writes and reads the
 * fields in one fixed order. The compact constructor rejects out-of-range values, including values
 * just decoded from the network.
 */
package ru.elrirel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AuthRequestPayload(int requestId, boolean register, String password, String confirmation) implements CustomPacketPayload {
    public static final Type<AuthRequestPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("elrirel", "auth_request_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AuthRequestPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.requestId()); buffer.writeBoolean(payload.register());
                // Both strings are capped at 24 characters on write and on read, so an oversized
                // string fails inside the codec before the constructor is reached.
                buffer.writeUtf(payload.password(), 24); buffer.writeUtf(payload.confirmation(), 24);
            },
            buffer -> new AuthRequestPayload(buffer.readVarInt(), buffer.readBoolean(),
                    buffer.readUtf(24), buffer.readUtf(24)));
    public AuthRequestPayload {
        // requestId must be at least 1. Both strings must be non-null and at most 24 characters,
        // so an empty password still passes this check.
        if (requestId < 1 || password == null || confirmation == null || password.length() > 24
                || confirmation.length() > 24) {
            throw new IllegalArgumentException("Invalid authentication packet");
        }
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * Overrides the record's default toString so the password and confirmation never appear in
     * logs or debug output.
     */
    @Override public String toString() { return "AuthRequestPayload[credentials redacted]"; }
}
