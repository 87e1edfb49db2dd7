/*
 * Sends the server's view of a player's authentication to the client: the mode, the allowed
 * password length range, the request id being answered and an error code. Fields are encoded in
 * record order, with enums written by ordinal. The constructor checks every instance, whether it
 * was decoded or built locally.
 */
package ru.elrirel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AuthStatePayload(Mode mode, int minimum, int maximum, int requestId, Error error) implements CustomPacketPayload {
    public static final Type<AuthStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("elrirel", "auth_state_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AuthStatePayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeEnum(payload.mode()); buffer.writeVarInt(payload.minimum()); buffer.writeVarInt(payload.maximum());
                buffer.writeVarInt(payload.requestId()); buffer.writeEnum(payload.error());
            },
            buffer -> new AuthStatePayload(buffer.readEnum(Mode.class), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readEnum(Error.class)));
    public AuthStatePayload {
        // Length bounds must satisfy 1 <= minimum <= maximum <= 24, which matches the 24-character
        // cap in AuthRequestPayload. Unlike the request, requestId may be 0 here.
        if (mode == null || error == null || minimum < 1 || maximum < minimum || maximum > 24 || requestId < 0)
            throw new IllegalArgumentException("Invalid authentication state");
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public enum Mode { REGISTER, LOGIN, AUTHENTICATED }
    /**
     * writeEnum and readEnum use ordinals, so reordering or inserting constants in Mode or Error
     * changes what both sides read.
     */
    public enum Error { NONE, LENGTH, CONFIRMATION, CHARACTERS, WAIT, MODE_CHANGED, WRONG_PASSWORD, REJECTED, UNAVAILABLE }
}
