/*
 * Carries one skin menu action with a request id, a string argument and a slim-model flag. The
 * constructor checks which argument each action accepts, so a decoded packet with a mismatched
 * argument throws.
 */
package ru.elrirel.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SkinActionPayload(int requestId, Action action, String value, boolean slim)
        implements CustomPacketPayload {
    public enum Action {OPEN, IMPORT, APPLY, CONTACT}
    public static final int MAX_VALUE_LENGTH = 256;
    public static final CustomPacketPayload.Type<SkinActionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("elrirel", "skin_action_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SkinActionPayload> CODEC = StreamCodec.of(
            (buffer, action) -> {
                buffer.writeVarInt(action.requestId());
                buffer.writeEnum(action.action());
                buffer.writeUtf(action.value(), MAX_VALUE_LENGTH);
                buffer.writeBoolean(action.slim());
            }, buffer -> new SkinActionPayload(buffer.readVarInt(), buffer.readEnum(Action.class),
                    buffer.readUtf(MAX_VALUE_LENGTH), buffer.readBoolean()));

    /**
     * OPEN needs an empty value and slim false, APPLY allows at most 64 characters, IMPORT needs a
     * non-blank value, and CONTACT needs a canonical UUID string with slim false.
     */
    public SkinActionPayload {
        if (requestId < 0 || action == null || value == null || value.length() > MAX_VALUE_LENGTH
                || (action == Action.OPEN && (!value.isEmpty() || slim))
                || (action == Action.APPLY && value.length() > 64) || (action == Action.IMPORT && value.isBlank())
                || (action == Action.CONTACT && (slim || !validContact(value)))) {
            throw new IllegalArgumentException("Invalid skin action");
        }
    }

    /**
     * Parsing and printing back rejects strings that UUID.fromString accepts in other forms, such
     * as uppercase hex, which comes back lowercase and no longer matches.
     */
    private static boolean validContact(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
