/*
 * Announces one player's skin as either active, with a 64-hex id, a slim flag and an image, or
 * cleared. The codec writes the skin fields only when the payload is active. The decoder rebuilds
 * a cleared update as an empty id, false slim and empty image, which is exactly the shape the
 * constructor accepts for an inactive update.
 */
package ru.elrirel.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SkinUpdatePayload(UUID player, boolean active, String id, boolean slim,
        byte[] image) implements CustomPacketPayload {
    public static final Type<SkinUpdatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("elrirel",
            "skin_update_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SkinUpdatePayload> CODEC = StreamCodec.of((buffer,
            payload) -> {
        buffer.writeUUID(payload.player());
        buffer.writeBoolean(payload.active());
        if (payload.active()) {
            buffer.writeUtf(payload.id(), 64);
            buffer.writeBoolean(payload.slim());
            buffer.writeByteArray(payload.image());
        }
    }, buffer -> {
        UUID player = buffer.readUUID();
        // The arguments are read left to right in wire order, and the image is bounded by the
        // library's byte limit.
        return buffer.readBoolean()
                ? new SkinUpdatePayload(player, true, buffer.readUtf(64), buffer.readBoolean(),
                        buffer.readByteArray(SkinLibraryPayload.MAX_IMAGE_BYTES))
                : new SkinUpdatePayload(player, false, "", false, new byte[0]);
    });

    /**
     * An active update needs a 64-lowercase-hex id and an image of 1 to 65536 bytes. An inactive
     * update needs an empty id, slim set to false and a zero-length image. Any other combination
     * is rejected.
     */
    public SkinUpdatePayload {
        if (player == null || id == null || image == null) {
            throw new IllegalArgumentException("Invalid skin update");
        }
        if (active && (!id.matches("[0-9a-f]{64}") || image.length == 0
                || image.length > SkinLibraryPayload.MAX_IMAGE_BYTES)) {
            throw new IllegalArgumentException("Invalid active skin update");
        }
        if (!active && (!id.isEmpty() || slim || image.length != 0)) {
            throw new IllegalArgumentException("Invalid cleared skin update");
        }
        // The image is cloned on entry and again in the accessor, so the record's array is never
        // shared with a caller.
        image = image.clone();
    }

    @Override
    public byte[] image() {
        return image.clone();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
