/*
 * Sends one quest journal action with a single integer argument, encoded as the action's ordinal
 * followed by a varint.
 */
package ru.elrirel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Small player actions inside the quest journal. */
public record JournalActionPayload(Action action, int value) implements CustomPacketPayload {
    /**
     * The enum order is the wire format. Nothing here bounds value, so its range has to be
     * enforced where the action is handled.
     */
    public enum Action { OPEN_MAP, OPEN, LINE, HINTS, ORDER }

    public static final CustomPacketPayload.Type<JournalActionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("elrirel", "journal_action_v1"));

    public static final StreamCodec<RegistryFriendlyByteBuf, JournalActionPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeEnum(payload.action());
                buffer.writeVarInt(payload.value());
            }, buffer -> new JournalActionPayload(buffer.readEnum(Action.class), buffer.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
