// Stand-in for Simple Voice Chat's LocationalSoundPacket: a sound at a fixed place.
package de.maxhenkel.voicechat.api.packets;

import net.minecraft.world.phys.Vec3;

public interface LocationalSoundPacket extends SoundPacket {
    Vec3 getPosition();
}
