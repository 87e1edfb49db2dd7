/*
 * Holds a token, a host name, two bounded counters, two flags and a message. The codec writes them
 * in declaration order, and the decoder passes them straight to the constructor, which rejects
 * out-of-range values.
 */
package ru.elrirel.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VisitStatePayload(UUID token,
        String host,
        int expiresIn,
        int departingIn,
        boolean visiting,
        String message,
        boolean open) implements CustomPacketPayload {
    public static final Type<VisitStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("elrirel",
            "visit_state_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VisitStatePayload> CODEC = StreamCodec.of((b, p) -> {
        b.writeUUID(p.token);
        b.writeUtf(p.host, 16);
        b.writeVarInt(p.expiresIn);
        b.writeVarInt(p.departingIn);
        b.writeBoolean(p.visiting);
        b.writeUtf(p.message, 128);
        b.writeBoolean(p.open);
    }, b -> new VisitStatePayload(b.readUUID(), b.readUtf(16), b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readUtf(128), b.readBoolean()));

    public VisitStatePayload {
        // The host must be 0 to 16 letters, digits or underscores, which fits the 16-character
        // write cap. expiresIn must be 0 to 120, departingIn 0 to 5, and the message at most 128
        // characters.
        if (token == null || host == null || !host.matches("[A-Za-z0-9_]{0,16}")
                || expiresIn < 0 || expiresIn > 120
                || departingIn < 0 || departingIn > 5
                || message == null || message.length() > 128) throw new IllegalArgumentException("Invalid visit snapshot");
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
