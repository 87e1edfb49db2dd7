// Stand-in for Simple Voice Chat's EntitySoundPacketEvent: a sound from an entity about to reach a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

public interface EntitySoundPacketEvent extends PacketEvent<EntitySoundPacket> {
}
