// Stand-in for Minecraft's BlockEntityRenderers: the registry of renderer providers by block entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    // Providers are shared (every client registers the same ones); renderers are made per client context.
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new ConcurrentHashMap<>();

    private BlockEntityRenderers() {
    }

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(BlockEntityType<? extends T> type,
            BlockEntityRendererProvider<T, S> provider) {
        PROVIDERS.put(type, provider);
    }

    // The renderer for a type made with the given context, or null if none is registered.
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityRenderer<T, BlockEntityRenderState> create(BlockEntityType<? extends T> type,
            BlockEntityRendererProvider.Context context) {
        BlockEntityRendererProvider<?, ?> provider = PROVIDERS.get(type);
        return provider == null ? null : (BlockEntityRenderer<T, BlockEntityRenderState>) provider.create(context);
    }
}
