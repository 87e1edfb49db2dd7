/*
 * Computes one ARGB colour per world column from the client's loaded block models and textures.
 * sample takes the top block from the WORLD_SURFACE heightmap, and layer colours it. A fluid uses
 * its still sprite, tinted and darkened by water depth; a block averages its upward faces and
 * blends translucent tops over the blocks beneath. The result is shaded against the heights of the
 * north and west neighbours. Face lists per block state and averages per sprite are cached by
 * identity, and refresh empties both caches when the model set object changes.
 */
package ru.elrirel.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

import ru.elrirel.client.mixin.SpriteContentsAccessor;
import ru.elrirel.map.SurfaceColors;

public final class SurfaceSampler {
    /**
     * Averaged sprite colour plus a tint index, where -1 means untinted.
     */
    private record Face(int color, int tint) {}

    private final IdentityHashMap<BlockState, List<Face>> faces = new IdentityHashMap<>();
    private final IdentityHashMap<SpriteContents, Integer> sprites = new IdentityHashMap<>();
    /**
     * Last model set seen, compared by reference in refresh.
     */
    private Object models;
    /**
     * Shared mutable position reused by every lookup, including the recursive layer calls.
     */
    private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();

    /**
     * Returns true when the model set object changed, so callers know earlier samples are stale.
     */
    public boolean refresh(Minecraft client) {
        Object next = client.getModelManager().getBlockStateModelSet();
        if (models == next) return false;
        models = next;
        faces.clear();
        sprites.clear();
        return true;
    }

    public int sample(Minecraft client, int x, int z) {
        ClientLevel level = client.level;
        // The heightmap gives the first free Y, so subtracting one yields the topmost non-air
        // block; a result below the minimum Y means the column is empty.
        int height = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        if (height < level.getMinY()) return 0xFF18232C;
        final int color = layer(client, level, x, height, z, 0);
        // Neighbour heights for relief shading; fall back to own height when the neighbour chunk is not loaded
        final int north = level.hasChunk(Math.floorDiv(x, 16), Math.floorDiv(z - 1, 16)) ? level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z - 1) - 1 : height;
        final int west = level.hasChunk(Math.floorDiv(x - 1, 16), Math.floorDiv(z, 16)) ? level.getHeight(Heightmap.Types.WORLD_SURFACE, x - 1, z) - 1 : height;
        return SurfaceColors.shade(color, SurfaceColors.relief(height, north, west));
    }

    /**
     * depth counts recursion through translucent blocks and stops it at eight levels.
     */
    private int layer(Minecraft client, ClientLevel level, int x, int y, int z, int depth) {
        position.set(x, y, z);
        BlockState state = level.getBlockState(position);
        FluidState fluid = state.getFluidState();
        // Blocks that render as a model, even waterlogged ones, take the model path below.
        if (!fluid.isEmpty() && state.getRenderShape() != RenderShape.MODEL) {
            FluidModel model = client.getModelManager().getFluidStateModelSet().get(fluid);
            int color = average(model.stillMaterial().sprite().contents());
            if (model.tintSource() != null) color = SurfaceColors.tint(color, model.tintSource().colorInWorld(state, level, position));
            int waterDepth = 0;
            if (fluid.is(FluidTags.WATER)) {
                // Counts the water blocks under the surface, up to 24, without going below the
                // minimum Y.
                while (waterDepth < 24 && y - waterDepth > level.getMinY()) {
                    position.set(x, y - waterDepth - 1, z);
                    if (!level.getFluidState(position).is(FluidTags.WATER)) break;
                    waterDepth++;
                }
            }
            // Deeper water is drawn darker
            return SurfaceColors.shade(color | 0xFF000000, 1.05 - Math.min(0.35, waterDepth * 0.018));
        }

        List<Face> layers = faces.computeIfAbsent(state, ignored -> topFaces(client, state));
        int color = 0;
        for (Face face : layers) {
            int tinted = face.color;
            BlockTintSource source = face.tint < 0 ? null : client.getBlockColors().getTintSource(state, face.tint);
            if (source != null) tinted = SurfaceColors.tint(tinted, source.colorInWorld(state, level, position));
            // The first face is used as is, and each later one is combined with the running colour
            // by SurfaceColors.over.
            color = color == 0 ? tinted : SurfaceColors.over(tinted, color);
        }
        // Translucent tops are blended over the blocks below them
        if ((color >>> 24) < 250 && depth < 8 && y > level.getMinY()) return SurfaceColors.over(color, layer(client, level, x, y - 1, z, depth + 1));
        return color | 0xFF000000;
    }

    /**
     * A fixed seed makes randomised models pick the same parts on every call, so the cached faces
     * stay stable.
     */
    private List<Face> topFaces(Minecraft client, BlockState state) {
        // Air and invisible blocks yield one fully transparent face, which makes layer look at the
        // block below.
        if (state.isAir() || state.getRenderShape() == RenderShape.INVISIBLE) return List.of(new Face(0, -1));
        BlockStateModel model = client.getModelManager().getBlockStateModelSet().get(state);
        ArrayList<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(42L), parts);
        ArrayList<Face> result = new ArrayList<>();
        for (BlockStateModelPart part : parts) {
            ArrayList<BakedQuad> quads = new ArrayList<>(part.getQuads(Direction.UP));
            // Also includes unculled quads that face up.
            for (BakedQuad quad : part.getQuads(null)) if (quad.direction() == Direction.UP) quads.add(quad);
            for (BakedQuad quad : quads) {
                BakedQuad.MaterialInfo info = quad.materialInfo();
                result.add(new Face(average(info.sprite().contents()), info.tintIndex()));
            }
        }
        // Falls back to the particle sprite, with tint index 0 when the state has any tint source.
        if (result.isEmpty()) {
            int tint = client.getBlockColors().getTintSources(state).isEmpty() ? -1 : 0;
            result.add(new Face(average(model.particleMaterial().sprite().contents()), tint));
        }
        return List.copyOf(result);
    }

    /**
     * Samples at most about a 16x16 grid; e.g. a width of 64 gives stepX 4, and a width of 16
     * samples every pixel.
     */
    private int average(SpriteContents sprite) {
        return sprites.computeIfAbsent(sprite, contents -> {
            NativeImage pixels = ((SpriteContentsAccessor) contents).elrirel$image();
            long red = 0, green = 0, blue = 0, alpha = 0, count = 0;
            int stepX = Math.max(1, (contents.width() + 15) / 16);
            int stepZ = Math.max(1, (contents.height() + 15) / 16);
            for (int z = 0; z < contents.height(); z += stepZ) for (int x = 0; x < contents.width(); x += stepX) {
                int color = pixels.getPixel(x, z), a = color >>> 24;
                red += (color >> 16 & 255) * a;
                green += (color >> 8 & 255) * a;
                blue += (color & 255) * a;
                alpha += a;
                count++;
            }
            // RGB is averaged with alpha weighting and alpha is the plain mean, so a fully
            // transparent sprite yields 0.
            return alpha == 0 ? 0 : (int) (alpha / count) << 24 | (int) (red / alpha) << 16 | (int) (green / alpha) << 8 | (int) (blue / alpha);
        });
    }
}
