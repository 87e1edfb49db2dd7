// Stand-in for Minecraft's SoundInstance: one sound to be played, where, how loud and at what pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    boolean isLooping();

    int getDelay();

    default boolean canPlaySound() {
        return true;
    }

    default boolean canStartSilent() {
        return false;
    }
}
