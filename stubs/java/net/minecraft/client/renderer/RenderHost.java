// Stand-in helper for the host: per client, makes the registered renderers and runs extract + submit for one
// block entity or entity into a recording collector (what the game's render dispatchers do each frame), or for
// all of a client level's within the view distance (what a frame of the level draws).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public final class RenderHost {
    private static final Map<Minecraft, RenderHost> HOSTS = new WeakHashMap<>();
    private static final int VIEW_DISTANCE = 12; // chunks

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

    // Renders a block entity as seen from the camera; empty when it is beyond the renderer's view distance or has no renderer.
    public synchronized List<RecordedSubmission> submitBlockEntity(BlockEntity entity, Vec3 camera, float partialTick) {
        BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = blockEntityRenderers.computeIfAbsent(entity.getType(),
            type -> BlockEntityRenderers.create(type, blockEntityContext));
        if (renderer == null) return List.of();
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

    // Renders an entity as seen from the camera; empty when it has no renderer.
    public synchronized List<RecordedSubmission> submitEntity(Entity entity, Vec3 camera, float partialTick) {
        EntityRenderer<Entity, EntityRenderState> renderer = entityRenderers.computeIfAbsent(entity.getType(),
            type -> EntityRenderers.create(type, entityContext));
        if (renderer == null) return List.of();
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

    // Renders the level's entities (players aside) and block entities within the view distance of the camera: what
    // each one that drew something submitted, by its id and place.
    public synchronized Map<String, List<RecordedSubmission>> submitLevel(ClientLevel level, Vec3 camera, float partialTick) {
        Map<String, List<RecordedSubmission>> drawn = new LinkedHashMap<>();
        double reach = VIEW_DISTANCE * 16;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof Player || entity.distanceToSqr(camera) >= reach * reach) continue;
            List<RecordedSubmission> submitted = submitEntity(entity, camera, partialTick);
            if (!submitted.isEmpty()) drawn.put(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " at " + entity.blockPosition().toShortString(), submitted);
        }
        for (BlockEntity entity : level.blockEntitiesNear(new ChunkPos((int) Math.floor(camera.x) >> 4, (int) Math.floor(camera.z) >> 4), VIEW_DISTANCE)) {
            List<RecordedSubmission> submitted = submitBlockEntity(entity, camera, partialTick);
            if (!submitted.isEmpty()) drawn.put(BuiltInRegistries.BLOCK.getKey(entity.getBlockState().getBlock()) + " at " + entity.getBlockPos().toShortString(), submitted);
        }
        return drawn;
    }

    private static CameraRenderState camera(Vec3 position) {
        CameraRenderState camera = new CameraRenderState();
        camera.pos = position;
        return camera;
    }
}
