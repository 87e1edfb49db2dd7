/*
 * Packs a community snapshot for the client: whether it is ready, the online count and capacity, a
 * list of friend names, a slice of the leaderboard, and the player's own rank and balance. The
 * encoder writes each list as a count followed by its items. The decoder checks each count before
 * reading items and passes the result to the compact constructor, which copies both lists and
 * validates every field. empty() gives a placeholder with ready false, empty lists and every
 * number zero.
 */
package ru.elrirel.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import ru.elrirel.economy.Leaderboard;

public record CommunityPayload(boolean ready, int online, int capacity, List<String> friends,
        List<Leaderboard.Entry> leaders, int ownRank, long ownBalance) implements CustomPacketPayload {
    public static final Type<CommunityPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("elrirel", "community_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CommunityPayload> CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeBoolean(value.ready); buf.writeVarInt(value.online); buf.writeVarInt(value.capacity);
                // Each list is written as a VarInt count followed by its items, which is the shape
                // the decoder expects.
                buf.writeVarInt(value.friends.size());
                for (String name : value.friends) buf.writeUtf(name, 16);
                buf.writeVarInt(value.leaders.size());
                for (Leaderboard.Entry e : value.leaders) {
                    // Each entry is written as id, name, balance, rank, and the decoder builds
                    // Leaderboard.Entry from the values in that same order.
                    buf.writeUUID(e.id()); buf.writeUtf(e.name(), 16); buf.writeVarLong(e.balance()); buf.writeVarInt(e.rank());
                }
                buf.writeVarInt(value.ownRank); buf.writeVarLong(value.ownBalance);
            },
            buf -> {
                boolean ready = buf.readBoolean(); int online = buf.readVarInt(); int capacity = buf.readVarInt();
                // Counts are checked before any loop runs, so a bad count fails immediately
                // instead of driving a long read. The limits of 32 friends and 10 leaders match
                // the constructor's size checks.
                int count = buf.readVarInt(); if (count < 0 || count > 32) throw new IllegalArgumentException("Friends limit");
                List<String> friends = new ArrayList<>(); for (int i = 0; i < count; i++) friends.add(buf.readUtf(16));
                count = buf.readVarInt(); if (count < 0 || count > 10) throw new IllegalArgumentException("Leaders limit");
                List<Leaderboard.Entry> leaders = new ArrayList<>();
                for (int i = 0; i < count; i++) leaders.add(new Leaderboard.Entry(buf.readUUID(), buf.readUtf(16),
                        buf.readVarLong(), buf.readVarInt()));
                // ownRank and ownBalance follow the leader list on the wire, so they are read
                // last, as constructor arguments.
                return new CommunityPayload(ready, online, capacity, friends, leaders, buf.readVarInt(), buf.readVarLong());
            });
    public CommunityPayload {
        // Copying first makes both lists immutable. It also means a null list or a null element
        // throws NullPointerException before the validation below runs.
        friends = List.copyOf(friends); leaders = List.copyOf(leaders);
        // ownRank may be 0, as in empty(), but every leader's rank must be at least 1. All
        // balances, and the online and capacity counts, must be non-negative.
        if (online < 0 || capacity < 0 || friends.size() > 32 || leaders.size() > 10 || ownRank < 0
                || ownBalance < 0 || friends.stream().anyMatch(n -> !validName(n)) || leaders.stream().anyMatch(e ->
                e.id() == null || !validName(e.name()) || e.rank() < 1 || e.balance() < 0)) {
            throw new IllegalArgumentException("Invalid community snapshot");
        }
    }
    /**
     * A name is 1 to 16 letters, digits or underscores. For example, "Steve_01" passes, while an
     * empty name or a 17-character name fails.
     */
    private static boolean validName(String name) { return name != null && name.matches("[A-Za-z0-9_]{1,16}"); }
    public static CommunityPayload empty() { return new CommunityPayload(false, 0, 0, List.of(), List.of(), 0, 0); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
