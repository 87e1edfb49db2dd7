/*
 * Renders a rail block entity's track as scaled block-model boxes, one segment per consecutive
 * pair of points in each fragment. Extraction copies the fragment list, refreshes the three models
 * each frame and picks the detail level; submit orients the pose along each segment and emits the
 * rail boxes and one sleeper.
 */
package ru.elrirel.client.railway;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.phys.Vec3;

import ru.elrirel.railway.NetworkRailBlockEntity;
import ru.elrirel.railway.RailwayState;

/** Draws straight segments between fragment points; the detailed rail profile is used only within 48 blocks of the camera. */
public final class NetworkRailRenderer implements BlockEntityRenderer<NetworkRailBlockEntity, NetworkRailRenderer.State> {
    private static final BlockDisplayContext DISPLAY = BlockDisplayContext.create();
    private final BlockModelResolver blocks;
    public static final class State extends BlockEntityRenderState {
        /**
         * Rail, sleeper and ironwork are the only models; every box reuses one of them.
         */
        final BlockModelRenderState rail = new BlockModelRenderState(), sleeper = new BlockModelRenderState(), ironwork = new BlockModelRenderState();
        boolean detailed;
        List<NetworkRailBlockEntity.Fragment> fragments = List.of();
    }

    public NetworkRailRenderer(BlockEntityRendererProvider.Context context) { this.blocks = context.blockModelResolver(); }
    @Override public State createRenderState() { return new State(); }
    /**
     * Segments are placed from the block origin and may lie outside the block's own bounds, so
     * culling by that box is turned off.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }
    @Override public int getViewDistance() { return 192; }

    @Override public void extractRenderState(NetworkRailBlockEntity entity, State state, float partialTick, Vec3 camera, net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(entity, state, partialTick, camera, breakProgress);
        state.fragments = entity.fragments();
        blocks.update(state.rail, Blocks.IRON_BLOCK.defaultBlockState(), DISPLAY);
        blocks.update(state.sleeper, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z), DISPLAY);
        blocks.update(state.ironwork, Blocks.POLISHED_DEEPSLATE.defaultBlockState(), DISPLAY);
        // Squared distance from the block centre against 2304 avoids a square root; one choice
        // covers all of the block's segments.
        state.detailed = Vec3.atCenterOf(entity.getBlockPos()).distanceToSqr(camera) < 48 * 48;
    }

    @Override public void submit(State state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        // A fragment with fewer than two points draws nothing.
        for (NetworkRailBlockEntity.Fragment fragment : state.fragments) for (int i = 1; i < fragment.points().size(); i++) {
            RailwayState.Point a = fragment.points().get(i - 1), b = fragment.points().get(i);
            // For a=(0,0,0), b=(3,0,4) this gives length 5.
            double dx = b.x() - a.x(), dy = b.y() - a.y(), dz = b.z() - a.z(), length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            poses.pushPose();
            poses.translate(a.x(), a.y(), a.z());
            // Yaw by -atan2(dz,dx) aims local X at b horizontally, then pitch by atan2(dy,
            // horizontal) tilts it up, so an X-long box of length reaches b; a zero-length segment
            // gets no rotation.
            poses.mulPose(Axis.YP.rotation((float)-Math.atan2(dz, dx)));
            poses.mulPose(Axis.ZP.rotation((float)Math.atan2(dy, Math.hypot(dx, dz))));
            // Two rails centred at z ±.75.
            for (double z : new double[]{-.75, .75}) {
                if (state.detailed) {
                    // Detailed profile: a .22-wide foot, a .06 web and a .15 head whose top sits
                    // at y 0, matching the top of the simple bar.
                    box(state.ironwork, state, poses, collector, 0, -.25, z - .11, length, .045, .22);
                    box(state.ironwork, state, poses, collector, 0, -.205, z - .03, length, .15, .06);
                    box(state.rail, state, poses, collector, 0, -.055, z - .075, length, .055, .15);
                    // A tie plate and two bolts only at the segment start.
                    box(state.ironwork, state, poses, collector, 0, -.28, z - .22, .375, .055, .44);
                    for (double bolt : new double[]{-.17, .17}) box(state.rail, state, poses, collector, .13, -.225, z + bolt - .035, .07, .055, .07);
                } else box(state.rail, state, poses, collector, 0, -.25, z - .075, length, .25, .15);
            }
            // One 2.75-wide sleeper per segment at its start, so sleeper spacing equals point
            // spacing.
            box(state.sleeper, state, poses, collector, 0, -.5, -1.375, .375, .25, 2.75);
            poses.popPose();
        }
    }

    /**
     * Same translate-then-scale as the carriage: x, y, z is the box's minimum corner.
     */
    private static void box(BlockModelRenderState model, State state, PoseStack poses, SubmitNodeCollector collector, double x, double y, double z, double sx, double sy, double sz) {
        poses.pushPose();
        poses.translate(x, y, z);
        poses.scale((float)sx, (float)sy, (float)sz);
        model.submit(poses, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poses.popPose();
    }
}
