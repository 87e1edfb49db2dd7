// Stand-in for Minecraft's ServerChunkCache: the generator of a server level and the tickets that keep
// its chunks loaded. A chunk is loaded while a loading ticket or a player's view covers it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    // How far (in chunks) around a player chunks are loaded and ticking: the player's view.
    public static final int VIEW_DISTANCE = ServerPlayer.VIEW_DISTANCE;

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    // Each ticket with the game time after which it lapses (Long.MAX_VALUE: until removed).
    private final Map<Ticket, Long> tickets = new LinkedHashMap<>();
    private final List<PendingLoad> pending = new ArrayList<>();

    // Ticket types are told apart by identity: two types may share timeout and flags.
    private record Ticket(TicketType type, ChunkPos pos, int radius) {
        boolean covers(int x, int z) {
            return Math.abs(x - pos.x()) <= radius && Math.abs(z - pos.z()) <= radius;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Ticket ticket && ticket.type == type && ticket.pos.equals(pos) && ticket.radius == radius;
        }

        @Override
        public int hashCode() {
            return (System.identityHashCode(type) * 31 + pos.hashCode()) * 31 + radius;
        }
    }

    private record PendingLoad(Ticket ticket, CompletableFuture<Object> future) {
    }

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    // Adds the ticket, or renews it (its timeout starts again).
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        Ticket ticket = new Ticket(type, pos, radius);
        tickets.put(ticket, type.hasTimeout() ? level.getGameTime() + type.timeout() : Long.MAX_VALUE);
    }

    // Adds the ticket; the future completes once the covered chunks are loaded (at once if they are already,
    // else at the next chunk tick).
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        boolean loaded = true;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) loaded &= hasChunk(pos.x() + dx, pos.z() + dz);
        addTicketWithRadius(type, pos, radius);
        if (loaded) return CompletableFuture.completedFuture(null);
        CompletableFuture<Object> future = new CompletableFuture<>();
        pending.add(new PendingLoad(new Ticket(type, pos, radius), future));
        return future;
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.remove(new Ticket(type, pos, radius));
    }

    public boolean hasChunk(int x, int z) {
        return covered(x, z, false);
    }

    // Entities and scheduled ticks run in ticking chunks only.
    public boolean isTicking(int x, int z) {
        return covered(x, z, true);
    }

    private boolean covered(int x, int z, boolean ticking) {
        for (ServerPlayer player : level.players()) {
            ChunkPos chunk = player.chunkPosition();
            // A player's whole view both loads and ticks here; the game ticks only within its
            // simulation distance.
            if (Math.abs(chunk.x() - x) <= VIEW_DISTANCE && Math.abs(chunk.z() - z) <= VIEW_DISTANCE) return true;
        }
        for (Ticket ticket : tickets.keySet()) {
            if (ticket.covers(x, z) && (ticking ? ticket.type().simulates() : ticket.type().loadsChunks())) return true;
        }
        return false;
    }

    // Lapses old tickets, then completes the loads of the tickets still held.
    public void tick() {
        long now = level.getGameTime();
        tickets.values().removeIf(until -> until < now);
        // Loads finish by the next tick here; the game generates chunks over many ticks, off the
        // main thread.
        for (Iterator<PendingLoad> it = pending.iterator(); it.hasNext(); ) {
            PendingLoad load = it.next();
            it.remove();
            Ticket ticket = load.ticket();
            if (!tickets.containsKey(ticket)) {
                load.future().completeExceptionally(new IllegalStateException("Ticket removed before its chunks loaded"));
                continue;
            }
            // Generation is lazy and deterministic: the covered chunks are ready now.
            load.future().complete(null);
        }
    }
}
