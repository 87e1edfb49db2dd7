// Stand-in for Simple Voice Chat's LocationalSoundPacketEvent: a sound at a place about to reach a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;

public interface LocationalSoundPacketEvent extends PacketEvent<LocationalSoundPacket> {
}
