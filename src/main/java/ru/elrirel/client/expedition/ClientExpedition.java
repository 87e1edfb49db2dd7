/*
 * Holds the client's current expedition target as pushed by the server: the receiver stores the
 * payload's kind and x/z coordinates when it is active and clears the target otherwise. Joining or
 * leaving a server also clears it, so target() returns null whenever no target is set.
 */
package ru.elrirel.client.expedition;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import ru.elrirel.network.ExpeditionTargetPayload;

public final class ClientExpedition {
    private static Target target;

    private ClientExpedition() {
    }

    public static void initialize() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> target = null);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> target = null);
        ClientPlayNetworking.registerGlobalReceiver(ExpeditionTargetPayload.TYPE, (payload, context) ->
                target = payload.active() ? new Target(payload.kind(), payload.x(), payload.z()) : null);
    }

    public static Target target() {
        return target;
    }

    public record Target(int kind, int x, int z) {
    }
}
