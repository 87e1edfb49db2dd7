package ru.elrirel.client.research;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import ru.elrirel.network.JournalActionPayload;
import ru.elrirel.network.JournalPayload;

/**
 * The client's mirror of the quest journal: replaced by every
 * {@link JournalPayload} the server sends and reset on join and disconnect.
 */
public final class ClientJournal {

    /**
     * Starts empty, so state() never returns null.
     */
    private static JournalPayload state = JournalPayload.empty();

    private ClientJournal() {
    }

    public static void initialize() {
        // Resetting on both join and disconnect keeps one server's journal from showing on the
        // next.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> state = JournalPayload.empty());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> state = JournalPayload.empty());

        ClientPlayNetworking.registerGlobalReceiver(JournalPayload.TYPE, (payload, context) -> {
            // Each payload replaces the whole mirror with no merge. An open JournalScreen is
            // refreshed to match.
            state = payload;
            if (context.client().gui.screen() instanceof JournalScreen screen) {
                screen.update();
            }
        });
    }

    public static JournalPayload state() {
        return state;
    }

    /** The journal's current target, or null while the journal is not ready. */
    public static JournalPayload.Target target() {
        return state.ready() ? state.target() : null;
    }

    public static void send(JournalActionPayload.Action action, int value) {
        // The action is silently dropped when the server doesn't accept this payload type.
        if (ClientPlayNetworking.canSend(JournalActionPayload.TYPE)) {
            ClientPlayNetworking.send(new JournalActionPayload(action, value));
        }
    }
}
