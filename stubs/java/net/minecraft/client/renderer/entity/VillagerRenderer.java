// Stand-in for Minecraft's VillagerRenderer: submits the villager model (by id; no geometry) turned to its body yaw.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

public class VillagerRenderer extends EntityRenderer<Villager, VillagerRenderState> {
    private static final Identifier MODEL = Identifier.withDefaultNamespace("villager");

    public VillagerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public VillagerRenderState createRenderState() {
        return new VillagerRenderState();
    }

    @Override
    public void extractRenderState(Villager entity, VillagerRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Uses the current yaw without partialTick, unlike Minecraft, which blends the previous
        // and current body rotation.
        state.bodyRot = entity.getYRot();
        state.headRot = entity.getYHeadRot();
        state.isBaby = entity.isBaby();
    }

    @Override
    public void submit(VillagerRenderState state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        poses.pushPose();
        poses.mulPose(Axis.YP.rotationDegrees(180F - state.bodyRot));
        if (state.isBaby) poses.scale(0.5F, 0.5F, 0.5F);
        collector.submitModel(poses, MODEL, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poses.popPose();
        super.submit(state, poses, collector, camera);
    }
}
