/*
 * Keeps one wallet store per running server, keyed by server identity, created when the server
 * starts and dropped when it stops. The store shares the land service's transaction store.
 * Expedition rewards are credited through creditOnce under fixed award keys, so repeated calls to
 * awardCompletedExpeditions pay each stage only once per player.
 */
package ru.elrirel.economy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

import ru.elrirel.expedition.ExpeditionCatalog;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;

public final class WalletService {
    private static final Map<MinecraftServer, WalletStore> STORES = new IdentityHashMap<>();

    private WalletService() {}

    public static void initialize() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            try {
                // The wallet file is loaded at startup; a read or validation failure is rethrown
                // unchecked from the starting hook rather than replaced with empty wallets.
                STORES.put(server, new WalletStore(server.getWorldPath(LevelResource.ROOT),
                        LandService.get(server).transactions()));
            } catch (IOException error) {
                throw new UncheckedIOException("Cannot load wallets", error);
            }
        });
        // Removal on stop makes get fail loudly for a server that is no longer running.
        ServerLifecycleEvents.SERVER_STOPPED.register(STORES::remove);
    }

    public static WalletStore get(MinecraftServer server) {
        WalletStore store = STORES.get(server);
        // Reached when SERVER_STARTING has not run for this server, or after it stopped.
        if (store == null) throw new IllegalStateException("Wallet service not initialized");
        return store;
    }

    public static void awardCompletedExpeditions(ServerPlayer player) {
        // Only authenticated players with an expedition record are paid.
        if (!LandService.authenticated(player)) return;
        LandState.Expedition current = LandService.get(player.level().getServer()).state().expedition(player.getUUID());
        if (current == null) return;
        WalletStore wallet = get(player.level().getServer());
        try {
            // Each stage has its own award key, so an already-paid stage returns false without
            // changing the balance.
            if (current.completed()) wallet.creditOnce(player.getUUID(), "expedition:tower",
                    ExpeditionCatalog.TOWER.coins());
            if (current.campCompleted()) wallet.creditOnce(player.getUUID(), "expedition:camp",
                    ExpeditionCatalog.CAMP.coins());
            if (current.mineCompleted()) wallet.creditOnce(player.getUUID(), "expedition:mine",
                    ExpeditionCatalog.MINE.coins());
            if (current.observatory() != null && current.observatory().completed())
                wallet.creditOnce(player.getUUID(), "expedition:observatory",
                        ExpeditionCatalog.OBSERVATORY.coins());
        } catch (IOException error) {
            MinecraftServer server = player.level().getServer();
            // A write failure marks the shared transaction store as faulted before the server is
            // halted.
            LandService.get(server).transactions().fault();
            LoggerFactory.getLogger("elrirel").error("Cannot persist coin reward; stopping to protect recovery", error);
            // The reward could not be saved; stop the server instead of running on with unsaved state.
            server.halt(false);
            throw new UncheckedIOException(error);
        } catch (IllegalArgumentException error) {
            LoggerFactory.getLogger("elrirel").error("Cannot reconcile expedition coin reward", error);
        }
    }
}
