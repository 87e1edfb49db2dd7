/*
 * Carries a friends-menu snapshot as one custom packet payload: contacts with their relation kind
 * and online and sharing flags, a few regions, and paging. The compact constructor checks every
 * bound, so a snapshot built locally and one decoded from the wire pass the same rules. read
 * mirrors write field by field, so the two must keep the same order.
 */
package ru.elrirel.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FriendsStatePayload(int requestId, int menuId, String message, UUID selected,
                                  List<Contact> contacts, List<Region> regions, int page, int pages)
        implements CustomPacketPayload {

    /**
     * Kind is sent by ordinal through writeEnum, so reordering or inserting constants changes what
     * the other side decodes.
     */
    public enum Kind {FRIEND, INCOMING, OUTGOING, BLOCKED}

    public record Contact(UUID id, String name, Kind kind, boolean online, boolean sharing) {}
        public record Region(UUID id, int x, int z, int plots, boolean building) {}

    public static final CustomPacketPayload.Type<FriendsStatePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("elrirel", "friends_state_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FriendsStatePayload> CODEC =
            StreamCodec.of(FriendsStatePayload::write, FriendsStatePayload::read);

    /**
     * Rejects negative ids, a message over 128 characters, a null selection, more than 160
     * contacts or 8 regions, and a page outside 0 to pages minus one; for example pages 3 allows
     * page 0, 1 or 2. The lists are then replaced by unmodifiable copies, so later changes by the
     * caller don't reach the payload.
     */
    public FriendsStatePayload {
        if (requestId < 0 || menuId < 0 || message == null || message.length() > 128
                || selected == null || contacts.size() > 160
                || regions.size() > 8 || page < 0 || pages < 1 || page >= pages) {
            throw new IllegalArgumentException("Invalid friends snapshot");
        }
        contacts = List.copyOf(contacts);
        regions = List.copyOf(regions);
    }

    private static void write(RegistryFriendlyByteBuf b, FriendsStatePayload p) {
        b.writeVarInt(p.requestId);
        b.writeVarInt(p.menuId);
        b.writeUtf(p.message, 128);
        b.writeUUID(p.selected);
        b.writeVarInt(p.contacts.size());
        for (Contact c : p.contacts) {
            b.writeUUID(c.id);
            // A contact name longer than 16 characters makes the write fail rather than being cut.
            b.writeUtf(c.name, 16);
            b.writeEnum(c.kind);
            b.writeBoolean(c.online);
            b.writeBoolean(c.sharing);
        }
        b.writeVarInt(p.regions.size());
        for (Region r : p.regions) {
            b.writeUUID(r.id);
            b.writeInt(r.x);
            b.writeInt(r.z);
            b.writeVarInt(r.plots);
            b.writeBoolean(r.building);
        }
        b.writeVarInt(p.page);
        b.writeVarInt(p.pages);
    }

    private static FriendsStatePayload read(RegistryFriendlyByteBuf b) {
        int request = b.readVarInt(), menu = b.readVarInt();
        String message = b.readUtf(128);
        UUID selected = b.readUUID();
        // The count is checked against the constructor's own limit before the list is allocated. A
        // huge or negative count therefore fails at once instead of sizing an ArrayList from it.
        int n = bounded(b.readVarInt(), 160);
        List<Contact> contacts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            contacts.add(new Contact(b.readUUID(), b.readUtf(16), b.readEnum(Kind.class), b.readBoolean(), b.readBoolean()));
        }
        n = bounded(b.readVarInt(), 8);
        List<Region> regions = new ArrayList<>(n);
        for (int i = 0; i < n; i++) regions.add(new Region(b.readUUID(), b.readInt(), b.readInt(), b.readVarInt(), b.readBoolean()));
        return new FriendsStatePayload(request, menu, message, selected, contacts, regions, b.readVarInt(), b.readVarInt());
    }

    private static int bounded(int value, int maximum) {
        if (value < 0 || value > maximum) throw new IllegalArgumentException("Invalid list size");
        return value;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
