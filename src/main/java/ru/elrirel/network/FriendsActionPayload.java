/*
 * Carries one friends-menu action from client to server, with every field always present: request
 * and menu ids, the action, a target UUID, a name, a region UUID, a flag and a page. target and
 * region may never be null, so an action that does not use them still has to supply a UUID, such
 * as NONE.
 */
package ru.elrirel.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FriendsActionPayload(int requestId, int menuId, Action action, UUID target, String name,
        UUID region, boolean enabled, int page) implements CustomPacketPayload {
    public static final UUID NONE = new UUID(0, 0);
    public static final Type<FriendsActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("elrirel", "friends_action_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FriendsActionPayload> CODEC = StreamCodec.of(
            (b, p) -> { b.writeVarInt(p.requestId); b.writeVarInt(p.menuId); b.writeEnum(p.action); b.writeUUID(p.target);
                // Fields are sent in record order, and the name is capped at 16 characters on both
                // write and read.
                b.writeUtf(p.name, 16); b.writeUUID(p.region); b.writeBoolean(p.enabled); b.writeVarInt(p.page); },
            b -> new FriendsActionPayload(b.readVarInt(), b.readVarInt(), b.readEnum(Action.class), b.readUUID(),
                    b.readUtf(16), b.readUUID(), b.readBoolean(), b.readVarInt()));

    public FriendsActionPayload {
        // Because && binds tighter than ||, the name pattern applies only to INVITE. Other actions
        // accept any name of up to 16 characters, including an empty one. requestId must be at
        // least 1, menuId may be 0, and page must lie between 0 and 100000.
        if (requestId < 1 || menuId < 0 || action == null || target == null || region == null || name == null
                || name.length() > 16 || page < 0 || page > 100_000 || action == Action.INVITE && !name.matches("[A-Za-z0-9_]{1,16}"))
            throw new IllegalArgumentException("Invalid friends action");
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * These constants are sent by ordinal through writeEnum, so their order is part of the wire
     * format.
     */
    public enum Action {
        OPEN, INVITE, ACCEPT, REMOVE, BLOCK, UNBLOCK, SHARE, BUILD, VISIT_INVITE, VISIT_ACCEPT,
        VISIT_DECLINE, VISIT_CANCEL, VISIT_RETURN, CLOSE
    }
}
