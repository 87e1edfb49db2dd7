// Stand-in for Minecraft's EntityRenderer: fills a plain render state from an entity and submits its name tag.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightCoords;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private static final float NAME_TAG_SCALE = 0.025F;
    protected final Font font;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public abstract S createRenderState();

    /**
     * partialTick is ignored here and light is always full bright, unlike Minecraft, which
     * interpolates the position between ticks and reads the light at the entity.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        AABB box = entity.getBoundingBox();
        state.boundingBoxHeight = (float) (box.maxY - box.minY);
        state.lightCoords = LightCoords.FULL_BRIGHT;
        state.outlineColor = 0;
        state.nameTag = entity.getCustomName() != null && entity.isCustomNameVisible() ? entity.getCustomName() : null;
    }

    // The base part: the name tag above the entity, if it shows one.
    public void submit(S state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag == null) return;
        var text = state.nameTag.getVisualOrderText();
        poses.pushPose();
        poses.translate(0, state.boundingBoxHeight + 0.5, 0);
        poses.scale(NAME_TAG_SCALE, -NAME_TAG_SCALE, NAME_TAG_SCALE);
        collector.submitText(poses, -font.width(text) / 2F, 0, text, false, Font.DisplayMode.POLYGON_OFFSET,
            state.lightCoords, 0xFFFFFFFF, 0x40000000, 0);
        poses.popPose();
    }
}
