/*
 * Requests the purchase of a plot from the map, after checking that the player is alive in the
 * overworld, territories are active and the given terminal menu is still open. The client-side
 * purchase status then decides between sending LandMapRequestPayload and showing a translated chat
 * message under map.elrirel.purchase.
 */
package ru.elrirel.client.map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import ru.elrirel.client.ClientTerritories;
import ru.elrirel.land.Plot;
import ru.elrirel.network.LandMapRequestPayload;
import ru.elrirel.terminal.TerminalMenu;

final class MapPurchase {
    private MapPurchase() {
    }

    static void request(final Minecraft client, final Plot plot, final TerminalMenu terminal) {
        if (!available(client, terminal)) {
            return;
        }
        // Any status other than the three handled falls through silently, with no request and no
        // message.
        switch (ClientTerritories.VIEW.purchaseStatus(plot)) {
            case AVAILABLE -> {
                // If the server cannot receive this payload type, nothing is sent and the player
                // sees the "unsupported" message instead.
                if (ClientPlayNetworking.canSend(LandMapRequestPayload.TYPE)) {
                    ClientPlayNetworking.send(new LandMapRequestPayload(plot));
                } else {
                    message(client, "unsupported");
                }
            }
            case UNKNOWN -> message(client, "unexplored");
            case OCCUPIED -> message(client, "occupied");
            default -> {
            }
        }
    }

    private static boolean available(final Minecraft client, final TerminalMenu terminal) {
        return client.player != null
                && client.player.isAlive()
                && client.level != null
                && Level.OVERWORLD.equals(client.level.dimension())
                && ClientTerritories.VIEW.active()
                && terminal != null
                && client.player.containerMenu == terminal;
    }

    private static void message(final Minecraft client, final String key) {
        client.gui.hud.getChat().addClientSystemMessage(
                Component.translatable("map.elrirel.purchase." + key));
    }
}
