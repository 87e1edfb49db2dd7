/*
 * Gates voice traffic on one shared static set of allowed player objects, which other code
 * replaces through update and revoke. Every handler registered below calls authorized and cancels
 * its event on a miss. Sound packets must pass for the receiver and, if one is attached, the
 * sender; group events with no connection go through.
 */
package ru.elrirel.voice;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.GroupEvent;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Server-side membership policy: cancels microphone and sound packets and group creation or joining
 * for any connection whose player is not in the allowed set.
 */
public final class ElrirelVoicePlugin implements VoicechatPlugin {
    /**
     * Volatile plus whole-set replacement means handlers read either the old or the new immutable
     * set, never one half-built.
     */
    private static volatile Set<?> allowed = Set.of();

    /**
     * Set.copyOf throws NullPointerException for a null collection or element.
     */
    public static void update(Collection<?> players) { allowed = Set.copyOf(players); }
    public static void revoke(Object player) {
        // Copies, removes, then publishes a fresh immutable set; revoking an absent player leaves
        // the contents unchanged.
        HashSet<?> next = new HashSet<>(allowed);
        next.remove(player);
        allowed = Set.copyOf(next);
    }
    private static boolean authorized(VoicechatConnection connection) {
        // A null connection or null voice-chat player counts as unauthorized; membership is tested
        // with equals on the underlying platform player object.
        return connection != null && connection.getPlayer() != null && allowed.contains(connection.getPlayer().getPlayer());
    }

    @Override public String getPluginId() { return "elrirel"; }

    @Override public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, event -> {
            if (!authorized(event.getSenderConnection())) event.cancel();
        });
        registration.registerEvent(EntitySoundPacketEvent.class, this::outgoing);
        registration.registerEvent(LocationalSoundPacketEvent.class, this::outgoing);
        registration.registerEvent(StaticSoundPacketEvent.class, this::outgoing);
        registration.registerEvent(CreateGroupEvent.class, this::group);
        registration.registerEvent(JoinGroupEvent.class, this::group);
    }

    private void outgoing(PacketEvent<?> event) {
        // A null receiver always cancels, while a null sender skips the sender test, so only the
        // receiver is checked.
        if (!authorized(event.getReceiverConnection()) ||
                (event.getSenderConnection() != null && !authorized(event.getSenderConnection()))) event.cancel();
    }

    private void group(GroupEvent event) {
        if (event.getConnection() != null && !authorized(event.getConnection())) event.cancel();
    }
}
