// Stand-in for Minecraft's ChunkTrackingView: the square of chunks a player is sent around its own chunk.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = (x, z) -> false;

    boolean contains(int chunkX, int chunkZ);

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        // This view is a square; the game's view is round.
        return (x, z) -> Math.abs(x - center.x()) <= viewDistance && Math.abs(z - center.z()) <= viewDistance;
    }
}
