// Stand-in for Minecraft's SoundManager: plays nothing aloud; it records every sound started and ticks the
// tickable ones until they stop, so a host can list what a client played and what still plays.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private static final int HISTORY = 256;

    private final List<SoundInstance> played = new ArrayList<>();
    private final List<TickableSoundInstance> playing = new ArrayList<>();

    // A sound that cannot play now is dropped, as the game drops it.
    public synchronized void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        played.add(sound);
        if (played.size() > HISTORY) played.removeFirst();
        if (sound instanceof TickableSoundInstance tickable && !tickable.isStopped()) playing.add(tickable);
    }

    public void tick() {
        List<TickableSoundInstance> current;
        synchronized (this) {
            current = List.copyOf(playing);
        }
        for (TickableSoundInstance sound : current) {
            if (!sound.isStopped()) sound.tick();
            if (sound.isStopped() || !sound.canPlaySound()) {
                synchronized (this) {
                    playing.remove(sound);
                }
            }
        }
    }

    public synchronized List<SoundInstance> played() {
        return List.copyOf(played);
    }

    public synchronized List<TickableSoundInstance> playing() {
        return List.copyOf(playing);
    }
}
