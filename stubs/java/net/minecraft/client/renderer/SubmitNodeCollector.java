// Stand-in for Minecraft's SubmitNodeCollector: renderers hand what they want drawn to it (nothing is drawn here).
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;

public interface SubmitNodeCollector {
    // A block's model (its parts and their quads) under the current pose.
    void submitBlockModel(PoseStack poses, BlockState state, List<BlockStateModelPart> parts, int lightCoords, int overlayCoords, int outlineColor);

    // An entity model known by its id (entity renderers here have no geometry).
    void submitModel(PoseStack poses, Identifier model, int lightCoords, int overlayCoords, int outlineColor);

    void submitText(PoseStack poses, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode displayMode,
            int lightCoords, int color, int backgroundColor, int outlineColor);
}
