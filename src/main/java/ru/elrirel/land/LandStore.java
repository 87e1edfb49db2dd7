package ru.elrirel.land;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import ru.elrirel.economy.WorldTransactionStore;

/** Land state in {@code <world>/elrirel/land.json}, written through the world transaction journal. */
public final class LandStore {
    private static final Gson JSON = new Gson();
    private final WorldTransactionStore transactions;

    public LandStore(Path worldRoot) throws IOException {
        this.transactions = new WorldTransactionStore(worldRoot);
        transactions.recover();
    }

    public LandState load() throws IOException {
        Path file = transactions.path(WorldTransactionStore.File.LAND);
        if (!Files.exists(file)) return LandState.empty();
        try {
            // The record constructor validates the state.
            LandState state = JSON.fromJson(Files.readString(file), LandState.class);
            if (state == null) throw new IllegalArgumentException("Empty land state");
            return state;
        } catch (RuntimeException error) {
            throw new IOException("Invalid land store; refusing to reset claims", error);
        }
    }

    // Land state and the player's data are written together or not at all.
    public void commit(LandState next, UUID player, byte[] playerData) throws IOException {
        transactions.commit(UUID.randomUUID(),
                Map.of(WorldTransactionStore.File.LAND, JSON.toJson(next).getBytes(StandardCharsets.UTF_8)),
                player, playerData);
    }

    public void fault() {
        transactions.fault();
    }

    public boolean failed() {
        return transactions.failed();
    }

    public WorldTransactionStore transactions() {
        return transactions;
    }
}
