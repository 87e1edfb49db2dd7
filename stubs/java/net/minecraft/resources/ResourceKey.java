// Stand-in for Minecraft's ResourceKey: an id within a named registry (e.g. minecraft:block / minecraft:stone).
package net.minecraft.resources;

import java.util.Optional;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) {
        // A new key object comes each time, whereas Minecraft interns keys so that equal ones are
        // the same object; comparisons here rely on equals.
        return new ResourceKey<>(registry.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return new ResourceKey<>(ROOT, identifier);
    }

    public Identifier identifier() {
        return identifier;
    }

    /** The id of the registry this key belongs to. */
    public Identifier registry() {
        return registryName;
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registry) {
        return registryName.equals(registry.identifier);
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registry) {
        return isFor(registry) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceKey<?> key && registryName.equals(key.registryName) && identifier.equals(key.identifier);
    }

    @Override
    public int hashCode() {
        return registryName.hashCode() * 31 + identifier.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
