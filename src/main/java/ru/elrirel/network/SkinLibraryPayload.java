/*
 * Carries a library of at most twelve saved skins between the network sides, along with a request
 * number, a status, a selected id and a focused id. The codec writes the fields in declaration
 * order and reads them back in the same order. Decoded values then go through the canonical
 * constructor, so a packet from the wire must pass the same id, size and membership rules as one
 * built in code. Each Entry keeps its own private copy of the image bytes.
 */
package ru.elrirel.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SkinLibraryPayload(int requestId,
        Status status,
        String selectedId,
        String focusId,
        List<Entry> entries) implements CustomPacketPayload {
    public static final int MAX_SKINS = 12;
    public static final int MAX_IMAGE_BYTES = 64 * 1024;
    public static final Type<SkinLibraryPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("elrirel", "skin_library_v1"));
    /**
     * The decoder below must mirror this exact write order: request id, status, both ids capped at
     * 64 characters, entry count, then each entry's id, slim flag and bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SkinLibraryPayload> CODEC = StreamCodec.of((buffer,
            payload) -> {
        buffer.writeVarInt(payload.requestId());
        buffer.writeEnum(payload.status());
        buffer.writeUtf(payload.selectedId(), 64);
        buffer.writeUtf(payload.focusId(), 64);
        buffer.writeVarInt(payload.entries().size());
        for (Entry entry : payload.entries()) {
            buffer.writeUtf(entry.id(), 64);
            buffer.writeBoolean(entry.slim());
            buffer.writeByteArray(entry.image());
        }
    }, buffer -> {
        int requestId = buffer.readVarInt();
        Status status = buffer.readEnum(Status.class);
        String selected = buffer.readUtf(64);
        String focus = buffer.readUtf(64);
        int count = buffer.readVarInt();
        // The count is checked before it sizes the list, so a negative or oversized count read
        // from the wire fails before any allocation.
        if (count < 0 || count > MAX_SKINS) {
            throw new IllegalArgumentException("Invalid skin count");
        }
        ArrayList<Entry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Java evaluates arguments left to right, so the id, slim flag and image are read in
            // the order they were written.
            entries.add(new Entry(buffer.readUtf(64), buffer.readBoolean(),
                    buffer.readByteArray(MAX_IMAGE_BYTES)));
        }
        return new SkinLibraryPayload(requestId, status, selected, focus, entries);
    });

    /**
     * An id must be empty or exactly 64 lowercase hex digits. A non-empty selected or focus id
     * must equal some entry's id, and an empty one skips that check. Entries are copied into an
     * unmodifiable list before the membership tests run.
     */
    public SkinLibraryPayload {
        if (requestId < 0 || status == null || selectedId == null || focusId == null || entries == null
                || entries.size() > MAX_SKINS || !validId(selectedId) || !validId(focusId)) {
            throw new IllegalArgumentException("Invalid skin library");
        }
        entries = List.copyOf(entries);
        if (!selectedId.isEmpty() && entries.stream().noneMatch(entry -> entry.id().equals(selectedId))) {
            throw new IllegalArgumentException("Selected skin is absent");
        }
        if (!focusId.isEmpty() && entries.stream().noneMatch(entry -> entry.id().equals(focusId))) {
            throw new IllegalArgumentException("Focused skin is absent");
        }
    }

    private static boolean validId(String value) {
        return value.isEmpty() || value.matches("[0-9a-f]{64}");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * writeEnum sends the constant's ordinal, so inserting or reordering constants changes what
     * the other side decodes.
     */
    public enum Status {
        READY,
        LOADING,
        ADDED,
        APPLIED,
        INVALID_URL,
        DOWNLOAD_FAILED,
        INVALID_IMAGE,
        LIMIT,
        BUSY,
        NOT_FOUND,
        SAVE_FAILED,
        UNAVAILABLE
    }

    public record Entry(String id, boolean slim, byte[] image) {
        public Entry {
            if (id == null || !id.matches("[0-9a-f]{64}") || image == null || image.length == 0
                    || image.length > MAX_IMAGE_BYTES) {
                throw new IllegalArgumentException("Invalid saved skin");
            }
            // Cloning here and in the accessor means callers can neither change the stored array
            // nor see later changes to it.
            image = image.clone();
        }

        @Override
        public byte[] image() {
            return image.clone();
        }
    }
}
