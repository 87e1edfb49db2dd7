// Stand-in for Simple Voice Chat's StaticSoundPacket: a sound heard the same everywhere (group talk).
package de.maxhenkel.voicechat.api.packets;

public interface StaticSoundPacket extends SoundPacket {
}
