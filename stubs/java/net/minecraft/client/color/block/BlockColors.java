// Stand-in for Minecraft's BlockColors: the tint sources of blocks, one per tint layer. None are registered by
// default: the stand-in's block sprites already carry the block's final colour.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public synchronized void register(List<BlockTintSource> layers, Block... blocks) {
        for (Block block : blocks) sources.put(block, List.copyOf(layers));
    }

    public synchronized List<BlockTintSource> getTintSources(BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }

    // The source of one tint layer, or null when the block has no such layer.
    public BlockTintSource getTintSource(BlockState state, int layer) {
        List<BlockTintSource> layers = getTintSources(state);
        return layer >= 0 && layer < layers.size() ? layers.get(layer) : null;
    }
}
