// Stand-in for Minecraft's LevelData: here only where a level's players appear (RespawnData).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface LevelData {
    // Where players appear: a dimension, a block and a facing.
    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(dimension, pos.immutable(), yaw, pitch);
        }
    }
}
