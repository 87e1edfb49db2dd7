/*
 * Client receiver for market sale notices: each payload becomes a chat line, and its id is
 * acknowledged back to the server when the server accepts acknowledgements.
 */
package ru.elrirel.client.market;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import ru.elrirel.market.MarketNotice;

/** Shows sales made while the seller was away and confirms them to the server. */
public final class MarketNotices {
    private MarketNotices() {
    }

    public static void initialize() {
        ClientPlayNetworking.registerGlobalReceiver(MarketNotice.TYPE, (payload, context) -> {
            final Minecraft client = context.client();
            // Unseen notices stay unconfirmed; the server sends them again
            if (client.player == null) return;
            client.gui.hud.getChat().addClientSystemMessage(Component.literal(
                    "Рынок: пока вас не было, продано " + payload.quantity() + " шт. на "
                            + coins(payload.coins()) + " Выручка зачислена на личный счёт."));
            // Without a registered acknowledgement channel, the notice is shown but left
            // unconfirmed.
            if (ClientPlayNetworking.canSend(MarketNotice.Ack.TYPE)) {
                ClientPlayNetworking.send(new MarketNotice.Ack(payload.id()));
            }
        });
    }

    /**
     * Locale.ROOT groups thousands with commas, which are then swapped for spaces: 1234567 becomes
     * "1 234 567 мон.".
     */
    private static String coins(long value) {
        return String.format(Locale.ROOT, "%,d", value).replace(',', ' ') + " мон.";
    }
}
