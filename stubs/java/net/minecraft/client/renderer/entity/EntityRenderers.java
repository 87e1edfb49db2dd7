// Stand-in for Minecraft's EntityRenderers: the registry of renderer providers by entity type.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    // Providers are shared (every client registers the same ones); renderers are made per client context.
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new ConcurrentHashMap<>();

    private EntityRenderers() {
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    // The renderer for a type made with the given context, or null if none is registered.
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityRenderer<T, EntityRenderState> create(EntityType<? extends T> type, EntityRendererProvider.Context context) {
        EntityRendererProvider<?> provider = PROVIDERS.get(type);
        return provider == null ? null : (EntityRenderer<T, EntityRenderState>) provider.create(context);
    }
}
