// Stand-in for Simple Voice Chat's PacketEvent: a voice packet passing the server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.Packet;

public interface PacketEvent<T extends Packet> extends Event {
    T getPacket();

    /** Who sent it, or null if the server itself plays the sound. */
    VoicechatConnection getSenderConnection();

    /** Who is about to get it, or null for a microphone packet arriving at the server. */
    VoicechatConnection getReceiverConnection();
}
