// Stand-in for Minecraft's BlockStateModelPart: quads of a model, culled by side or always drawn (null side).
package net.minecraft.client.renderer.block.dispatch;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/**
 * allQuads lists culled quads in Direction order, then the unculled ones; a side with no entry
 * gives an empty list.
 */
public final class BlockStateModelPart {
    private final Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
    private final List<BakedQuad> unculled;

    public BlockStateModelPart(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled) {
        culled.forEach((side, quads) -> this.culled.put(side, List.copyOf(quads)));
        this.unculled = List.copyOf(unculled);
    }

    public List<BakedQuad> getQuads(Direction side) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }

    public List<BakedQuad> allQuads() {
        List<BakedQuad> all = new ArrayList<>();
        culled.values().forEach(all::addAll);
        all.addAll(unculled);
        return all;
    }
}
