// Stand-in for Minecraft's BlockItemStateProperties: block state values a block item places with
// ({"facing": "north"}).
package net.minecraft.world.item.component;

import java.util.Map;

import com.mojang.serialization.Codec;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());
    public static final Codec<BlockItemStateProperties> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(BlockItemStateProperties::new, BlockItemStateProperties::properties);

    public BlockItemStateProperties {
        properties = Map.copyOf(properties);
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
