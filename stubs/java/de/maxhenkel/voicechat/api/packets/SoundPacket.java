// Stand-in for Simple Voice Chat's SoundPacket: voice data on its way to a listener.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public interface SoundPacket extends Packet {
    /** The id of the speaking player or sound source. */
    UUID getSender();
}
