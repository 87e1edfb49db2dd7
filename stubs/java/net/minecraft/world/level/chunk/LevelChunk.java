// Stand-in for Minecraft's LevelChunk: the blocks set in one 16x16 column of a level, and its block entities.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    // Only the positions that were set; the rest is the level's generated terrain.
    private final Map<Integer, BlockState> blocks = new HashMap<>();
    private final int[] tops = new int[256];
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        java.util.Arrays.fill(tops, Integer.MIN_VALUE);
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    // The state stored for a position, or null when it was never set.
    public BlockState storedState(int x, int y, int z) {
        return blocks.get(index(x, y, z));
    }

    public void storeState(int x, int y, int z, BlockState state) {
        blocks.put(index(x, y, z), state);
        int column = (z & 15) << 4 | x & 15;
        tops[column] = Math.max(tops[column], y);
    }

    // The highest row set in a column (Integer.MIN_VALUE when none).
    public int storedTop(int x, int z) {
        return tops[(z & 15) << 4 | x & 15];
    }

    // Every stored position of the chunk, as packed BlockPos longs with their states.
    public Map<Long, BlockState> storedStates() {
        Map<Long, BlockState> result = new LinkedHashMap<>();
        blocks.forEach((index, state) -> result.put(BlockPos.asLong(pos.getMinBlockX() + (index & 15),
                (index >> 8) + level.getMinY(), pos.getMinBlockZ() + (index >> 4 & 15)), state));
        return result;
    }

    public boolean isEmpty() {
        // Minecraft's LevelChunk always answers false; only EmptyLevelChunk answers true.
        return blocks.isEmpty() && blockEntities.isEmpty();
    }

    public void putBlockEntity(BlockEntity entity) {
        blockEntities.put(entity.getBlockPos(), entity);
    }

    public BlockEntity removeBlockEntity(BlockPos pos) {
        return blockEntities.remove(pos);
    }

    private int index(int x, int y, int z) {
        return y - level.getMinY() << 8 | (z & 15) << 4 | x & 15;
    }
}
