// Stand-in helper: a SubmitNodeCollector that draws nothing and records every submission in order.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game's collector, nothing is drawn: each call is stored in arrival order, with block
 * parts flattened into one quad list and text reduced to its plain string. submissions() returns a
 * copy.
 */
public final class RecordingSubmitNodeCollector implements SubmitNodeCollector {
    private final List<RecordedSubmission> submissions = new ArrayList<>();

    @Override
    public void submitBlockModel(PoseStack poses, BlockState state, List<BlockStateModelPart> parts, int lightCoords, int overlayCoords, int outlineColor) {
        List<BakedQuad> quads = new ArrayList<>();
        for (BlockStateModelPart part : parts) quads.addAll(part.allQuads());
        submissions.add(new RecordedSubmission.BlockModel(poses.last(), state, quads, lightCoords, overlayCoords, outlineColor));
    }

    @Override
    public void submitModel(PoseStack poses, Identifier model, int lightCoords, int overlayCoords, int outlineColor) {
        submissions.add(new RecordedSubmission.Model(poses.last(), model, lightCoords, overlayCoords, outlineColor));
    }

    @Override
    public void submitText(PoseStack poses, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode displayMode,
            int lightCoords, int color, int backgroundColor, int outlineColor) {
        submissions.add(new RecordedSubmission.Text(poses.last(), x, y, text.getString(), dropShadow, displayMode,
            lightCoords, color, backgroundColor, outlineColor));
    }

    public List<RecordedSubmission> submissions() {
        return List.copyOf(submissions);
    }
}
