// Stand-in for Minecraft's HolderLookup: finds registered values by key; Provider reaches the registries.
package net.minecraft.core;

import java.util.Optional;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    interface Provider {
        /** The registry with this key (all registries are global in the stand-in). */
        default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return BuiltInRegistries.registry(key);
        }

        /** The ops codecs use with these registries; registries are global here, so the ops are used as given. */
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
            // Minecraft wraps the ops in RegistryOps bound to this provider.
            return ops;
        }
    }
}
