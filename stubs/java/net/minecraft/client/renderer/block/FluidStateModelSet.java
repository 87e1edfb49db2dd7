// Stand-in for Minecraft's fluid models: a fluid's still texture is a flat sprite of its block's map colour.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Models are cached per fluid type, so all states of a fluid share one, and none of them carries a
 * tint source.
 */
public final class FluidStateModelSet {
    private final BlockStateModelSet blocks;
    private final Map<Fluid, FluidModel> models = new HashMap<>();

    public FluidStateModelSet(BlockStateModelSet blocks) {
        this.blocks = blocks;
    }

    public synchronized FluidModel get(FluidState fluid) {
        return models.computeIfAbsent(fluid.getType(), type -> {
            Identifier id = BuiltInRegistries.FLUID.getKey(type);
            BlockState block = fluid.createLegacyBlock();
            Identifier texture = Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath() + "_still");
            return new FluidModel(blocks.material(texture, block.getMapColor(null, null)), null);
        });
    }
}
