/*
 * Draws a carriage entity as block models, each translated and scaled into a box. Four
 * unmodifiable part lists (car, locomotive, tail car, doors) are built once per renderer.
 * createRenderState makes one model state per distinct block. extractRenderState copies role,
 * flags and interpolated rotation and refreshes those models. submit picks a list by role, adds
 * doors and a lantern as the flags say, and draws every box.
 */
package ru.elrirel.client.railway;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import ru.elrirel.railway.CarriageEntity;

public final class CarriageRenderer extends EntityRenderer<CarriageEntity, CarriageRenderer.State> {
    private static final BlockDisplayContext DISPLAY = BlockDisplayContext.create();
    private final BlockModelResolver blocks;
    /**
     * tail() and locomotive() call model() again and derive from it, so changing the car layout
     * changes both.
     */
    private final List<Part> parts = model(), locomotive = locomotive(), tail = tail(), doors = doors();

    public static final class State extends EntityRenderState {
        boolean alongZ, station, reverse;
        float yaw, pitch;
        int role;
        /**
         * One state per block, shared by all its parts; submit fetches with get, so a block
         * missing here yields null.
         */
        final Map<Block, BlockModelRenderState> models = new LinkedHashMap<>();
    }

    public CarriageRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blocks = context.getBlockModelResolver();
    }

    @Override public State createRenderState() {
        var state = new State();
        Stream.of(parts, locomotive, tail, doors).flatMap(List::stream)
            .forEach(part -> state.models.computeIfAbsent(part.block, block -> new BlockModelRenderState()));
        return state;
    }

    @Override public void extractRenderState(CarriageEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.alongZ = entity.alongZ();
        state.role = entity.role();
        state.station = entity.atStation();
        state.reverse = entity.reverseCab();
        state.yaw = entity.getYRot(partialTick);
        state.pitch = entity.getXRot(partialTick);
        // Models are re-resolved every frame from default states, so no part varies a block
        // property.
        state.models.forEach((block, model) -> blocks.update(model, block.defaultBlockState(), DISPLAY));
    }

    @Override public void submit(State state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        poses.pushPose();
        // A positive role follows yaw (negated, about Y) and pitch (about Z, tilting the X length
        // axis); role 0 only turns a quarter when alongZ.
        if (state.role > 0) {
            poses.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            poses.mulPose(Axis.ZP.rotationDegrees(state.pitch));
        } else if (state.alongZ) {
            poses.mulPose(Axis.YP.rotationDegrees(-90));
        }
        // A working copy, as the shared lists are unmodifiable; role 1 takes the locomotive, 3 the
        // tail, any other role the car.
        List<Part> all = new ArrayList<>(state.role == 1 ? locomotive : state.role == 3 ? tail : parts);
        // Doors fill the gaps model() leaves at x -4.5 and 3.5, so at a station the doorways show
        // open.
        if (state.role != 1 && !state.station) all.addAll(doors);
        // reverse picks one lantern: the locomotive's (x 4.35 to 4.75, past its wall at 4.375)
        // when false, the tail's (x -5.75 to -5.35) when true.
        if (state.role == 1 && !state.reverse) box(all, Blocks.LANTERN, 4.35, 2.25, -.25, .4, .5, .5);
        if (state.role == 3 && state.reverse) box(all, Blocks.LANTERN, -5.75, 2.25, -.25, .4, .5, .5);
        for (Part part : all) {
            poses.pushPose();
            // Translate then scale makes the unit model span (x,y,z) to
            // (x+width,y+height,z+depth): a plank at x -5.5, width 1, covers -5.5 to -4.5.
            poses.translate(part.x, part.y, part.z);
            poses.scale((float)part.width, (float)part.height, (float)part.depth);
            state.models.get(part.block).submit(poses, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
            poses.popPose();
        }
        // Popped before super.submit so the base renderer's output is not rotated with the
        // carriage.
        poses.popPose();
        super.submit(state, poses, collector, camera);
    }

    private record Part(Block block, double x, double y, double z, double width, double height, double depth) {}
    private static void box(List<Part> out, Block block, double x, double y, double z, double width, double height, double depth) {
        out.add(new Part(block, x, y, z, width, height, depth));
    }

    /**
     * Eleven one-block slices at x = i - 5.5 cover x -5.5 to 5.5; side walls at z -1.5 and 1.375,
     * .125 thick, meet the 3-wide floor edges.
     */
    private static List<Part> model() {
        ArrayList<Part> out = new ArrayList<>();
        Block terracotta = BuiltInRegistries.BLOCK.getValue(Identifier.parse("minecraft:green_terracotta"));
        for (int i = 0; i < 11; i++) {
            double x = i - 5.5;
            box(out, Blocks.POLISHED_DEEPSLATE, x, .75, -1.375, 1, .125, 2.75);
            box(out, Blocks.SPRUCE_PLANKS, x, .875, -1.5, 1, .125, 3);
            box(out, Blocks.DEEPSLATE_TILES, x, 3.625, -1.5, 1, .125, 3);
            box(out, Blocks.DEEPSLATE_TILES, x, 3.75, -1.25, 1, .125, 2.5);
            box(out, Blocks.DEEPSLATE_TILES, x, 3.875, -1, 1, .125, 2);
            for (double z : new double[]{-1.5, 1.375}) {
                // Slices 1 and 9 (x -4.5 and 3.5) keep only the top beam, leaving doorways.
                boolean door = i == 1 || i == 9;
                if (!door) {
                    box(out, terracotta, x, 1, z, 1, .75, .125);
                    box(out, Blocks.SMOOTH_SANDSTONE, x, 1.75, z, 1, .125, .125);
                    box(out, Blocks.GLASS, x + .125, 1.875, z + .04, .75, 1.625, .04);
                    box(out, Blocks.STRIPPED_SPRUCE_LOG, x, 1.875, z, .125, 1.625, .125);
                    box(out, Blocks.STRIPPED_SPRUCE_LOG, x + .875, 1.875, z, .125, 1.625, .125);
                }
                box(out, Blocks.STRIPPED_SPRUCE_LOG, x, 3.5, z, 1, .125, .125);
            }
        }
        // The wall at 5.375 ends flush at 5.5; couplers reach x -6 to -5.25 and 5.25 to 6.
        for (double x : new double[]{-5.5, 5.375}) {
            box(out, terracotta, x, 1, -1.375, .125, 2.5, 2.75);
            box(out, Blocks.POLISHED_DEEPSLATE, x < 0 ? -6 : 5.25, .375, -.25, .75, .25, .5);
        }
        // Bogies at x ±3.5, axles .5 either side; wheels at z -1.2 and .95, .25 deep, sit at ±.95
        // to ±1.2.
        for (double x : new double[]{-3.5, 3.5}) {
            box(out, Blocks.POLISHED_DEEPSLATE, x - .875, .25, -1, 1.75, .375, 2);
            for (double axle : new double[]{x - .5, x + .5}) {
                for (double z : new double[]{-1.2, .95}) {
                    box(out, Blocks.POLISHED_BLACKSTONE, axle - .3125, 0, z, .625, .625, .25);
                    box(out, Blocks.POLISHED_ANDESITE, axle - .125, .1875, z - .015, .25, .25, .28);
                }
            }
        }
        for (int i = 0; i < 6; i++) {
            for (double z : new double[]{-1.375, .625}) {
                double x = i - 3;
                box(out, Blocks.SPRUCE_PLANKS, x, 1.375, z, 1, .125, .75);
                // The backrest of the z .625 row moves to z 1.25, so each sits on the wall side.
                box(out, Blocks.SPRUCE_PLANKS, x, 1.5, z < 0 ? z : z + .625, 1, .625, .125);
                box(out, Blocks.DARK_OAK_PLANKS, x + .125, 1, z + .25, .125, .375, .25);
            }
        }
        for (int x : new int[]{-4, 4}) box(out, Blocks.LANTERN, x - .2, 3.125, -.2, .4, .5, .4);
        return List.copyOf(out);
    }

    private static List<Part> doors() {
        ArrayList<Part> out = new ArrayList<>();
        for (double x : new double[]{-4.5, 3.5}) {
            for (double z : new double[]{-1.5, 1.375}) {
                box(out, Blocks.SPRUCE_PLANKS, x, 1, z, 1, .875, .125);
                box(out, Blocks.GLASS, x + .125, 1.875, z + .03, .75, 1.5, .06);
                box(out, Blocks.STRIPPED_SPRUCE_LOG, x, 1.875, z, .125, 1.625, .125);
                box(out, Blocks.STRIPPED_SPRUCE_LOG, x + .875, 1.875, z, .125, 1.625, .125);
            }
        }
        return List.copyOf(out);
    }

    /**
     * The filter matches only the negative end wall, since side pieces at x -5.5 are .75 tall;
     * exact equality holds because the same literals built it.
     */
    private static List<Part> tail() {
        ArrayList<Part> out = new ArrayList<>(model());
        out.removeIf(p -> p.x == -5.5 && p.y == 1 && p.height == 2.5);
        box(out, Blocks.SPRUCE_PLANKS, -5.5, 1, -1.375, .125, .875, 2.75);
        box(out, Blocks.GLASS, -5.48, 1.875, -1.25, .05, 1.5, 2.5);
        box(out, Blocks.DARK_OAK_PLANKS, -5.25, 1.25, -.875, .6, .625, 1.75);
        box(out, Blocks.POLISHED_BLACKSTONE, -4.7, 1.8, -.375, .15, .4, .75);
        return List.copyOf(out);
    }

    private static List<Part> locomotive() {
        ArrayList<Part> out = new ArrayList<>();
        // Keeps parts below y 1 lying within x -4.5 to 4.5: nine floor slices and both bogies,
        // dropping couplers, seats, walls and roof.
        for (Part p : model()) if (p.y < 1 && p.x >= -4.5 && p.x + p.width <= 4.5) out.add(p);
        Block terracotta = BuiltInRegistries.BLOCK.getValue(Identifier.parse("minecraft:green_terracotta"));
        box(out, terracotta, -2.5, 1, -1.25, 5, 1.375, 2.5);
        box(out, Blocks.POLISHED_DEEPSLATE, -2.5, 2.375, -1.25, 5, .125, 2.5);
        for (double x : new double[]{-1.75, -.75, .25, 1.25}) {
            for (double z : new double[]{-1.28, 1.255}) box(out, Blocks.POLISHED_BLACKSTONE, x, 1.375, z, .5, .75, .025);
        }
        for (double side : new double[]{-1, 1}) {
            // Side -1 builds the cab over x -4.5 to -2.5, side 1 over 2.5 to 4.5, each with a roof
            // overhanging .125 all round.
            double x = side < 0 ? -4.5 : 2.5;
            for (double z : new double[]{-1.5, 1.375}) {
                box(out, terracotta, x, 1, z, 2, .875, .125);
                box(out, Blocks.GLASS, x + .125, 1.875, z + .03, 1.75, 1.625, .05);
                for (double post : new double[]{x, x + 1.875}) box(out, Blocks.STRIPPED_SPRUCE_LOG, post, 1.875, z, .125, 1.625, .125);
            }
            double end = side < 0 ? -4.5 : 4.375;
            box(out, terracotta, end, 1, -1.375, .125, .875, 2.75);
            box(out, Blocks.GLASS, end + .04, 1.875, -1.25, .04, 1.5, 2.5);
            box(out, Blocks.STRIPPED_SPRUCE_LOG, end, 3.375, -1.375, .125, .125, 2.75);
            box(out, Blocks.DEEPSLATE_TILES, x - .125, 3.625, -1.625, 2.25, .25, 3.25);
            box(out, Blocks.DARK_OAK_PLANKS, side < 0 ? -4.125 : 3.375, 1.25, -1, .75, .625, 2);
            box(out, Blocks.POLISHED_DEEPSLATE, side < 0 ? -5.125 : 4.5, .375, -.25, .625, .25, .5);
        }
        return List.copyOf(out);
    }
}
