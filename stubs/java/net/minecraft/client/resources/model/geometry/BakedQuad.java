// Stand-in for Minecraft's BakedQuad: one four-cornered face of a model with the material it is painted with.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

import net.minecraft.client.renderer.block.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public record BakedQuad(List<Vec3> vertices, Direction direction, MaterialInfo materialInfo) {
    public BakedQuad {
        vertices = List.copyOf(vertices);
    }

    // The sprite and the tint layer (-1: not tinted).
    public record MaterialInfo(Material.Sprite sprite, int tintIndex) {
    }
}
