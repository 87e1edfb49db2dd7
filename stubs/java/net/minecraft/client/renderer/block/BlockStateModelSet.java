// Stand-in for Minecraft's baked block models: each block state gets a plain cube whose sprite is its map colour
// (no model or texture files ship with the stand-in). Built on first use and kept per client.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.Material;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

/**
 * Each state is baked once and cached by identity. Air and states whose render shape is not MODEL
 * get no parts; every other state gets one part with a unit cube face on each side, culled on that
 * side.
 */
public final class BlockStateModelSet {
    private static final int SPRITE_SIZE = 16;
    private final IdentityHashMap<BlockState, BlockStateModel> models = new IdentityHashMap<>();
    private final Map<Identifier, Material> materials = new HashMap<>();

    public synchronized BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, this::bake);
    }

    private BlockStateModel bake(BlockState state) {
        Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Material material = material(Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath()),
            state.getMapColor(null, null));
        if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) return new BlockStateModel(List.of(), material);
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) faces.put(side, List.of(face(side, material)));
        return new BlockStateModel(List.of(new BlockStateModelPart(faces, List.of())), material);
    }

    // A material whose sprite is one flat colour; MapColor.NONE gives a fully transparent sprite.
    synchronized Material material(Identifier texture, MapColor color) {
        // Cached by texture id only, so the first colour asked for an id wins and later colours
        // for it are ignored.
        return materials.computeIfAbsent(texture, id -> {
            int argb = color == MapColor.NONE ? 0 : 0xFF000000 | color.col;
            NativeImage pixels = new NativeImage(SPRITE_SIZE, SPRITE_SIZE, false);
            for (int y = 0; y < SPRITE_SIZE; y++) for (int x = 0; x < SPRITE_SIZE; x++) pixels.setPixel(x, y, argb);
            return new Material(id, new Material.Sprite(id, new SpriteContents(id, pixels)));
        });
    }

    // The face of the unit cube on the given side, corners counter-clockwise seen from outside.
    private static BakedQuad face(Direction side, Material material) {
        List<Vec3> corners = new ArrayList<>(4);
        Direction.Axis axis = side.getAxis();
        double fixed = side.getStepX() + side.getStepY() + side.getStepZ() > 0 ? 1 : 0;
        double[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (double[] corner : uv) {
            double u = corner[0], v = corner[1];
            corners.add(switch (axis) {
                case X -> new Vec3(fixed, v, fixed > 0 ? 1 - u : u);
                case Y -> new Vec3(u, fixed, fixed > 0 ? 1 - v : v);
                case Z -> new Vec3(fixed > 0 ? u : 1 - u, v, fixed);
            });
        }
        return new BakedQuad(corners, side, new BakedQuad.MaterialInfo(material.sprite(), -1));
    }
}
