// Stand-in for Fabric API's ServerPlayerEvents: COPY_FROM runs when a player object is replaced
// (respawn or return from the End), so data can move from the old one to the new one.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    private ServerPlayerEvents() {
    }

    public static final Event<CopyFrom> COPY_FROM = new Event<>(listeners -> (oldPlayer, newPlayer, alive) -> {
        for (CopyFrom listener : listeners) listener.copyFromPlayer(oldPlayer, newPlayer, alive);
    });

    @FunctionalInterface
    public interface CopyFrom {
        void copyFromPlayer(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
