/*
 * Tells the client about an expedition target: whether one is active, its kind and its x and z.
 * When inactive the codec sends only the flag; when active it also sends kind, x and z. The
 * constructor requires the inactive form to have kind, x and z all zero, which is exactly what the
 * decoder builds.
 */
package ru.elrirel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ExpeditionTargetPayload(boolean active, int kind, int x, int z) implements CustomPacketPayload {
    /**
     * These are the only kind codes the constructor accepts for an active target. An inactive
     * target must use kind 0.
     */
    public static final int TOWER = 1;
    public static final int CAMP = 2;
    public static final int MINE = 3;
    public static final int OBSERVATORY = 4;
    public static final Type<ExpeditionTargetPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("elrirel", "expedition_target_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ExpeditionTargetPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBoolean(payload.active());
                if (payload.active()) {
                    // kind is sent as a single byte and read back with readUnsignedByte, so only
                    // values 0 to 255 survive the round trip; all four codes fit.
                    buffer.writeByte(payload.kind()); buffer.writeInt(payload.x()); buffer.writeInt(payload.z());
                }
            },
            buffer -> buffer.readBoolean()
                    ? new ExpeditionTargetPayload(true, buffer.readUnsignedByte(), buffer.readInt(), buffer.readInt())
                    : new ExpeditionTargetPayload(false, 0, 0, 0));
    public ExpeditionTargetPayload {
        // For example, (true, 2, 100, -50) passes, while (false, 0, 5, 0) fails because an
        // inactive target must have zero coordinates. (true, 0, 0, 0) also fails because 0 is not
        // an active kind.
        if (active ? !(kind == TOWER || kind == CAMP || kind == MINE || kind == OBSERVATORY)
                : kind != 0 || x != 0 || z != 0) throw new IllegalArgumentException("Invalid expedition target");
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
