// Stand-in helper for the host: per client, makes the registered renderers and runs extract + submit for one
// block entity or entity into a recording collector (what the game's render dispatchers do each frame).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public final class RenderHost {
    private static final Map<Minecraft, RenderHost> HOSTS = new WeakHashMap<>();

    private final BlockStateModelSet models;
    private final BlockEntityRendererProvider.Context blockEntityContext;
    private final EntityRendererProvider.Context entityContext;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<BlockEntity, BlockEntityRenderState>> blockEntityRenderers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<Entity, EntityRenderState>> entityRenderers = new HashMap<>();

    public RenderHost(Font font, BlockStateModelSet models) {
        this.models = models;
        BlockModelResolver resolver = new BlockModelResolver(models);
        this.blockEntityContext = new BlockEntityRendererProvider.Context(font, resolver);
        this.entityContext = new EntityRendererProvider.Context(font, resolver);
    }

    // The host of the given client; made again when the client's models were reloaded.
    public static RenderHost of(Minecraft client) {
        synchronized (HOSTS) {
            BlockStateModelSet models = client.getModelManager().getBlockStateModelSet();
            RenderHost host = HOSTS.get(client);
            if (host == null || host.models != models) {
                host = new RenderHost(client.font, models);
                HOSTS.put(client, host);
            }
            return host;
        }
    }

    // Renders a block entity as seen from the camera; empty when it is beyond the renderer's view distance.
    public synchronized List<RecordedSubmission> submitBlockEntity(BlockEntity entity, Vec3 camera, float partialTick) {
        BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = blockEntityRenderers.computeIfAbsent(entity.getType(), type -> {
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> made = BlockEntityRenderers.create(type, blockEntityContext);
            if (made == null) throw new IllegalArgumentException("No block entity renderer registered for " + type);
            return made;
        });
        double reach = renderer.getViewDistance();
        if (Vec3.atCenterOf(entity.getBlockPos()).distanceToSqr(camera) >= reach * reach) return List.of();
        BlockEntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, partialTick, camera, null);
        RecordingSubmitNodeCollector collector = new RecordingSubmitNodeCollector();
        PoseStack poses = new PoseStack();
        poses.pushPose();
        poses.translate(state.blockPos.getX() - camera.x, state.blockPos.getY() - camera.y, state.blockPos.getZ() - camera.z);
        renderer.submit(state, poses, collector, camera(camera));
        poses.popPose();
        if (!poses.isEmpty()) throw new IllegalStateException("Unbalanced pose stack after rendering " + entity);
        return collector.submissions();
    }

    // Renders an entity as seen from the camera.
    public synchronized List<RecordedSubmission> submitEntity(Entity entity, Vec3 camera, float partialTick) {
        EntityRenderer<Entity, EntityRenderState> renderer = entityRenderers.computeIfAbsent(entity.getType(), type -> {
            EntityRenderer<Entity, EntityRenderState> made = EntityRenderers.create(type, entityContext);
            if (made == null) throw new IllegalArgumentException("No entity renderer registered for " + type);
            return made;
        });
        EntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, partialTick);
        RecordingSubmitNodeCollector collector = new RecordingSubmitNodeCollector();
        PoseStack poses = new PoseStack();
        poses.pushPose();
        poses.translate(state.x - camera.x, state.y - camera.y, state.z - camera.z);
        renderer.submit(state, poses, collector, camera(camera));
        poses.popPose();
        if (!poses.isEmpty()) throw new IllegalStateException("Unbalanced pose stack after rendering " + entity);
        return collector.submissions();
    }

    private static CameraRenderState camera(Vec3 position) {
        CameraRenderState camera = new CameraRenderState();
        camera.pos = position;
        return camera;
    }
}
