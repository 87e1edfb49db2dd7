// Stand-in for Simple Voice Chat's StaticSoundPacketEvent: a sound without a place (group talk) about to reach a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public interface StaticSoundPacketEvent extends PacketEvent<StaticSoundPacket> {
}
