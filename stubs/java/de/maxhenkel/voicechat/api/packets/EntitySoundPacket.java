// Stand-in for Simple Voice Chat's EntitySoundPacket: a sound that follows an entity.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public interface EntitySoundPacket extends SoundPacket {
    UUID getEntityUuid();
}
