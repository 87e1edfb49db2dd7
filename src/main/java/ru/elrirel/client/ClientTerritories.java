/*
 * Keeps the client's copy of the territory map in the shared VIEW, filled by territory packets and
 * reset on joining or leaving a server. A packet for a different world than the last one forces a
 * reset, so cells from the old world are dropped.
 */
package ru.elrirel.client;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import ru.elrirel.map.MapView;
import ru.elrirel.network.TerritoryMapPayload;

public final class ClientTerritories {
    public static final MapView VIEW = new MapView();
    public static UUID world = new UUID(0, 0);

    private ClientTerritories() {
    }

    public static void initialize() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> clear());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientPlayNetworking.registerGlobalReceiver(TerritoryMapPayload.TYPE, (payload, context) -> {
            final boolean changed = !world.equals(payload.world());
            world = payload.world();
            VIEW.update(payload.reset() || changed, payload.active(), payload.cells());
        });
    }

    private static void clear() {
        world = new UUID(0, 0);
        VIEW.update(true, false, List.of());
    }
}
