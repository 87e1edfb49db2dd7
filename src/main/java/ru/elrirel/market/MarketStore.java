package ru.elrirel.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.UUID;

import ru.elrirel.economy.WalletStore;
import ru.elrirel.economy.WorldTransactionStore;

/**
 * Owns the in-memory market state. The constructor loads it from the market file of the world
 * transaction store, and commit writes each new state back through that store. A new state becomes
 * current only after the write succeeds. save is commit with no wallet or player data.
 */
public final class MarketStore {
    // Reads longs exactly; fractional or out-of-range numbers are rejected instead of rounded.
    private static final JsonDeserializer<Long> LONG = (value, type, context) ->
            new BigDecimal(value.getAsString()).longValueExact();
    /**
     * The adapter is registered for both boxed and primitive long so that record fields and Long
     * map values both use it.
     */
    private static final Gson JSON = new GsonBuilder()
            .registerTypeAdapter(Long.class, LONG).registerTypeAdapter(long.class, LONG).create();
    private final WorldTransactionStore transactions;
    private MarketState state;

    public MarketStore(WorldTransactionStore transactions, long now) throws IOException {
        this.transactions = transactions;
        Path file = transactions.path(WorldTransactionStore.File.MARKET);
        try {
            // With no file, the store starts from an empty state. When the file exists, the
            // MarketState constructor checks run during parsing.
            state = Files.exists(file)
                    ? JSON.fromJson(Files.readString(file), MarketState.class)
                    : MarketState.empty(now);
            // Gson returns null for blank content, so an empty file is treated as invalid.
            if (state == null) throw new IllegalArgumentException("Empty market");
        } catch (RuntimeException error) {
            // Every parse or validation failure becomes an IOException, so a damaged file stops
            // loading rather than replacing the market with an empty one.
            throw new IOException("Invalid market store; refusing to reset goods or coins", error);
        }
    }

    public MarketState state() { return state; }

    public void commit(UUID id, MarketState next, WalletStore wallets, WalletStore.State money,
                       UUID player, byte[] playerData) throws IOException {
        EnumMap<WorldTransactionStore.File, byte[]> files = new EnumMap<>(WorldTransactionStore.File.class);
        // The market JSON and, when money is given, the encoded wallets go into one file map, so
        // transactions.commit receives them together with the player data.
        files.put(WorldTransactionStore.File.MARKET, JSON.toJson(next).getBytes(StandardCharsets.UTF_8));
        if (money != null) files.put(WorldTransactionStore.File.WALLETS, wallets.encode(money));
        transactions.commit(id, files, player, playerData);
        // State and wallets are updated only after transactions.commit returns; if it throws, both
        // keep their previous values.
        state = next;
        if (money != null) wallets.publish(money);
    }

    public void save(MarketState next) throws IOException {
        // Each save gets a fresh random operation id.
        commit(UUID.randomUUID(), next, null, null, null, null);
    }
}
