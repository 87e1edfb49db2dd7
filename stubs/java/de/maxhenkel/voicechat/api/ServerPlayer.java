// Stand-in for Simple Voice Chat's ServerPlayer: wraps the game's player.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    /** The game's own player object (net.minecraft.server.level.ServerPlayer). */
    Object getPlayer();

    UUID getUuid();
}
