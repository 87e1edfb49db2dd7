/*
 * Client-side cache of friends and visit data pushed by the server, cleared on every join and
 * disconnect. State payloads are accepted only while the open container id matches the payload's
 * menu id and a FriendsScreen or VisitsScreen is showing; those with a nonzero request id also
 * become the reply, which callers match against the id send() returned. Presence and visit
 * payloads are stamped with their arrival time so getters can age their counters, and both can
 * show an overlay notice. A visit payload may also open VisitsScreen when no other container is
 * open.
 */
package ru.elrirel.client.friends;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

import ru.elrirel.network.FriendsActionPayload;
import ru.elrirel.network.FriendsPresencePayload;
import ru.elrirel.network.FriendsStatePayload;
import ru.elrirel.network.VisitStatePayload;

public final class ClientFriends {
    private static FriendsStatePayload state;
    private static FriendsStatePayload reply;
    /**
     * Starts with zero incoming requests, giving the first presence payload a baseline to compare
     * against.
     */
    private static FriendsPresencePayload presence = new FriendsPresencePayload(0, List.of());
    private static int nextRequest;
    private static long presenceReceived;
    private static VisitStatePayload visit;
    private static long visitReceived;

    private ClientFriends() {
    }

    public static void initialize() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> clear());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientPlayNetworking.registerGlobalReceiver(FriendsStatePayload.TYPE, (payload, context) -> {
            if (context.client().player == null || context.client().player.containerMenu.containerId != payload.menuId()
                    || !(context.client().gui.screen() instanceof FriendsScreen
                    || context.client().gui.screen() instanceof VisitsScreen)) return;
            state = payload;
            // Request id 0 marks an unsolicited update, so only answers to a sent action replace
            // reply.
            if (payload.requestId() != 0) reply = payload;
        });
        ClientPlayNetworking.registerGlobalReceiver(FriendsPresencePayload.TYPE, (payload, context) -> {
            // Notifies only when the incoming count rises, e.g. from 2 to 3; equal or lower counts
            // stay silent.
            if (payload.incoming() > presence.incoming() && context.client().player != null) {
                context.client().player.sendOverlayMessage(Component.literal("Новая заявка · M → Друзья"));
            }
            presence = payload;
            presenceReceived = System.nanoTime();
        });
        ClientPlayNetworking.registerGlobalReceiver(VisitStatePayload.TYPE, (payload, context) -> {
            Minecraft client = context.client();
            // A visit counts as fresh only when its token is not NONE and differs from the stored
            // one, so repeats of the same invitation do not notify again.
            boolean fresh = !payload.token().equals(FriendsActionPayload.NONE)
                    && (visit == null || !payload.token().equals(visit.token()));
            visit = payload;
            visitReceived = System.nanoTime();
            if (fresh && client.player != null) {
                client.player.sendOverlayMessage(Component.literal(payload.host() + " зовёт в гости · M → Друзья"));
            }
            // Opens only when the player's own inventory menu is the active container, so no other
            // screen's container is replaced.
            if (payload.open() && client.player != null
                    && client.player.containerMenu == client.player.inventoryMenu) {
                client.gui.setScreen(new VisitsScreen(null, client.player.inventoryMenu));
            }
        });
    }

    public static void clear() {
        state = null;
        reply = null;
        presence = new FriendsPresencePayload(0, List.of());
        presenceReceived = 0L;
        visit = null;
        visitReceived = 0L;
    }

    public static VisitStatePayload visit() {
        return visit;
    }

    public static int visitExpires() {
        // Seconds left are the server value minus whole seconds since arrival, floored at 0:
        // expiresIn 30 received 12.7 s ago gives 18.
        return visit == null ? 0 : Math.max(0, visit.expiresIn()
                - (int) ((System.nanoTime() - visitReceived) / 1_000_000_000L));
    }

    public static int departureSeconds() {
        return visit == null ? 0 : Math.max(0, visit.departingIn()
                - (int) ((System.nanoTime() - visitReceived) / 1_000_000_000L));
    }

    public static FriendsStatePayload state() {
        return state;
    }

    public static FriendsStatePayload reply() {
        return reply;
    }

    public static int incoming() {
        return presence.incoming();
    }

    public static List<FriendsPresencePayload.Point> points() {
        // Points count as stale five seconds after the last presence payload, and an empty list is
        // returned then.
        return System.nanoTime() - presenceReceived > 5_000_000_000L ? List.of() : presence.points();
    }

    public static int send(AbstractContainerMenu menu, FriendsActionPayload.Action action, UUID target, String name,
                           UUID region, boolean enabled, int page) {
        // Returns -1 without sending when the server cannot receive friends actions.
        if (!ClientPlayNetworking.canSend(FriendsActionPayload.TYPE)) return -1;
        // Ids run 1 to Integer.MAX_VALUE and wrap back to 1, so 0, which means no request, is
        // never issued.
        nextRequest = nextRequest == Integer.MAX_VALUE ? 1 : nextRequest + 1;
        ClientPlayNetworking.send(new FriendsActionPayload(nextRequest, menu.containerId, action, target, name,
                region, enabled, page));
        return nextRequest;
    }
}
