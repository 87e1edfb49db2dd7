/*
 * Sends a batch of up to 128 map cells for one world, together with reset and active flags. Each
 * cell goes over the wire as two ints and an owner-presence flag. The owner UUID and a name of up
 * to 16 characters follow only when an owner is present. The decoder restores unowned cells with a
 * null owner and an empty name, and the constructor copies the list and checks how the flags
 * combine.
 */
package ru.elrirel.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import ru.elrirel.map.MapCell;

public record TerritoryMapPayload(boolean reset, boolean active, List<MapCell> cells,
        UUID world) implements CustomPacketPayload {
    public static final int MAX_CELLS = 128;
    public static final Type<TerritoryMapPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("elrirel",
            "territory_map_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TerritoryMapPayload> CODEC = StreamCodec.of((buffer,
            payload) -> {
        buffer.writeBoolean(payload.reset());
        buffer.writeBoolean(payload.active());
        buffer.writeUUID(payload.world());
        buffer.writeVarInt(payload.cells().size());
        for (MapCell cell : payload.cells()) {
            buffer.writeInt(cell.x());
            buffer.writeInt(cell.z());
            buffer.writeBoolean(cell.owner() != null);
            if (cell.owner() != null) {
                buffer.writeUUID(cell.owner());
                buffer.writeUtf(cell.ownerName(), 16);
            }
        }
    }, buffer -> {
        boolean reset = buffer.readBoolean();
        boolean active = buffer.readBoolean();
        UUID world = buffer.readUUID();
        int count = buffer.readVarInt();
        // The count is bounded before the list is allocated, so a bad count fails early.
        if (count < 0 || count > MAX_CELLS) {
            throw new IllegalArgumentException("Invalid map packet size");
        }
        ArrayList<MapCell> cells = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int x = buffer.readInt();
            int z = buffer.readInt();
            UUID owner = buffer.readBoolean() ? buffer.readUUID() : null;
            // The owner flag read just before this line decides whether a name follows on the
            // wire.
            cells.add(new MapCell(x, z, owner, owner == null ? "" : buffer.readUtf(16)));
        }
        return new TerritoryMapPayload(reset, active, cells, world);
    });

    public TerritoryMapPayload(boolean reset, boolean active, List<MapCell> cells) {
        // Fills world with a fixed UUID made of two zero longs, so callers without a world still
        // pass the null check.
        this(reset, active, cells, new UUID(0L, 0L));
    }

    /**
     * The cells are copied first, so the size check sees the copy. For example, active=false with
     * reset=true and no cells is accepted. active=false with reset=false, or with any cell, is
     * rejected. active=true allows either reset value and up to 128 cells.
     */
    public TerritoryMapPayload {
        cells = List.copyOf(cells);
        if (world == null || cells.size() > MAX_CELLS || (!active && (!reset || !cells.isEmpty()))) {
            throw new IllegalArgumentException("Invalid map update");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
