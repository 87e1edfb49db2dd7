/*
 * Draws a station board's text lines in front of its facing side, each line scaled to fit the
 * board's text area. Extraction copies the text and the block's facing; submit rotates to that
 * facing, then lays out the lines top to bottom, each centred.
 */
package ru.elrirel.client.railway;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import ru.elrirel.railway.StationBoardBlock;
import ru.elrirel.railway.StationBoardBlockEntity;

/** Draws the board's text lines with the font, each line scaled to fit the board's area. */
public final class StationBoardRenderer implements BlockEntityRenderer<StationBoardBlockEntity, StationBoardRenderer.State> {
    private final Font font;
    public static final class State extends BlockEntityRenderState {
        StationBoardBlockEntity.Text text; Direction facing;
    }

    public StationBoardRenderer(BlockEntityRendererProvider.Context context) { this.font = context.font(); }
    @Override public State createRenderState() { return new State(); }
    @Override public boolean shouldRenderOffScreen() { return true; }
    @Override public int getViewDistance() { return 96; }

    @Override public void extractRenderState(StationBoardBlockEntity entity, State state, float partialTick, Vec3 camera, net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(entity, state, partialTick, camera, breakProgress);
        state.text = entity.text();
        state.facing = entity.getBlockState().getValue(StationBoardBlock.FACING);
    }

    @Override public void submit(State state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        List<String> lines = state.text.lines();
        // No lines means nothing is pushed or drawn.
        if (lines.isEmpty()) return;
        poses.pushPose();
        poses.translate(.5, .5, .5);
        // SOUTH and any other facing keep 0 degrees.
        float angle = switch (state.facing) {
            case NORTH -> 180;
            case EAST -> 90;
            case WEST -> 270;
            default -> 0;
        };
        poses.mulPose(Axis.YP.rotationDegrees(angle));
        // Offsets come from the text data; z .506 puts the text just past the block face at .5
        // from centre.
        poses.translate(state.text.offsetX(), state.text.offsetY(), .506);
        float lineHeight = state.text.height() / lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // The smaller of a height fit (13 font units per line) and a width fit; Math.max(1,
            // ...) guards an empty line. Height .25 gives .0192, width 1 over a 60-wide line gives
            // .0167, so .0167 wins.
            float scale = Math.min(lineHeight / 13F, state.text.width() / Math.max(1, font.width(line)));
            poses.pushPose();
            // Starts at the top edge, steps down a line per index, then centres the 8-unit glyph
            // height within the line.
            poses.translate(0, state.text.height() / 2F - i * lineHeight - (lineHeight - 8F * scale) / 2F, 0);
            // Negative y scale flips the font's downward y so text reads upright.
            poses.scale(scale, -scale, scale);
            // Starting x at minus half the line width centres it horizontally.
            collector.submitText(poses, -font.width(line) / 2F, 0, Component.literal(line).getVisualOrderText(), false, Font.DisplayMode.POLYGON_OFFSET, state.lightCoords, state.text.color(), 0, 0);
            poses.popPose();
        }
        poses.popPose();
    }
}
