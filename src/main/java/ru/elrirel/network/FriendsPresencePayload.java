/*
 * Sends the client a count of incoming items and up to 32 friend map markers, each with an id, a
 * name and an x/z position. The encoder writes incoming, then the marker count, then each marker's
 * fields. The decoder checks the count before reading markers, and both the outer constructor and
 * the Point constructor validate the result.
 */
package ru.elrirel.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FriendsPresencePayload(int incoming, List<Point> points) implements CustomPacketPayload {
    public static final Type<FriendsPresencePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("elrirel", "friends_presence_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FriendsPresencePayload> CODEC = StreamCodec.of(
            (b, p) -> { b.writeVarInt(p.incoming); b.writeVarInt(p.points.size()); for (Point point : p.points) {
                b.writeUUID(point.id); b.writeUtf(point.name, 16); b.writeInt(point.x); b.writeInt(point.z); } },
            b -> { int incoming = b.readVarInt(); int count = b.readVarInt();
                // The count is rejected before the ArrayList is sized with it, so an out-of-range
                // value never reaches the allocation or the read loop.
                if (count < 0 || count > 32) throw new IllegalArgumentException("Too many friend markers");
                List<Point> points = new ArrayList<>(count);
                for (int i = 0; i < count; i++) points.add(new Point(b.readUUID(), b.readUtf(16), b.readInt(), b.readInt()));
                return new FriendsPresencePayload(incoming, points); });
    public FriendsPresencePayload {
        // incoming is capped at 32, the same limit as the marker list. The null check runs before
        // List.copyOf, which also rejects null markers.
        if (incoming < 0 || incoming > 32 || points == null || points.size() > 32) throw new IllegalArgumentException("Invalid presence");
        points = List.copyOf(points);
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public record Point(UUID id, String name, int x, int z) {
        /**
         * Coordinates are widened to long before Math.abs, because Math.abs(Integer.MIN_VALUE)
         * stays negative as an int and would slip under the bound. For example, x = 29999999
         * passes and x = -30000001 fails. Names follow the same 1-to-16-character pattern used by
         * the other payloads.
         */
        public Point { if (id == null || name == null || !name.matches("[A-Za-z0-9_]{1,16}")
                    || Math.abs((long) x) > 30_000_000 || Math.abs((long) z) > 30_000_000)
                throw new IllegalArgumentException("Invalid friend position"); }
    }
}
