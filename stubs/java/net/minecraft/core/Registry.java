// Stand-in for Minecraft's Registry: ids mapped to values and back, in registration order, each with a
// Holder. A defaulted registry (items, blocks, ...) answers unknown ids with its default entry. Vanilla
// entries are registered by their owners' classes (Blocks, Items, ...), which the first lookup loads.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements HolderLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final List<String> owners;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byNumber = new ArrayList<>();
    private volatile boolean bootstrapped;

    /** A registry; defaultId may be null; owners are the classes whose loading registers the vanilla entries. */
    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId, String... owners) {
        this.key = key;
        this.defaultId = defaultId;
        this.owners = List.of(owners);
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key, id), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, String path, T value) {
        return register(registry, Identifier.withDefaultNamespace(path), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.add(key, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.add(ResourceKey.create(registry.key, id), value);
    }

    /**
     * Minecraft's registries refuse registration once frozen after bootstrap; here adding is
     * allowed at any time.
     */
    private synchronized Holder.Reference<T> add(ResourceKey<T> key, T value) {
        if (!key.isFor(this.key)) throw new IllegalArgumentException(key + " does not belong to " + this.key);
        if (value == null) throw new IllegalArgumentException("Null value for " + key);
        if (byId.containsKey(key.identifier())) throw new IllegalStateException("Duplicate registration of " + key);
        if (byValue.containsKey(value))
            throw new IllegalStateException("Value of " + key + " is already registered as " + byValue.get(value).key());
        Holder.Reference<T> holder = new Holder.Reference<>(key, value);
        byId.put(key.identifier(), holder);
        byValue.put(value, holder);
        byNumber.add(holder);
        return holder;
    }

    /** Loads the owner classes, so that their static fields register the vanilla entries. Another thread waits in
     *  Class.forName until the loading thread is done; the loading thread itself passes through. */
    private void bootstrap() {
        if (bootstrapped) return;
        for (String owner : owners) {
            try {
                Class.forName(owner, true, Registry.class.getClassLoader());
            } catch (ClassNotFoundException missing) {
                // The owner is not on the class path: only the mod's own entries exist.
            }
        }
        bootstrapped = true;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    private Holder.Reference<T> find(Identifier id) {
        bootstrap();
        return id == null ? null : byId.get(id);
    }

    private Holder.Reference<T> fallback() {
        return defaultId == null ? null : byId.get(defaultId);
    }

    /** The id of a value; a defaulted registry answers its default id for unknown values, others null. */
    public Identifier getKey(T value) {
        bootstrap();
        Holder.Reference<T> holder = byValue.get(value);
        if (holder != null) return holder.key().identifier();
        return defaultId;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        bootstrap();
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    /** The value of an id; a defaulted registry answers its default value for unknown ids, others null. */
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = find(id);
        if (holder == null) holder = fallback();
        return holder == null ? null : holder.value();
    }

    public T getValue(ResourceKey<T> key) {
        return key == null ? getValue((Identifier) null) : getValue(key.identifier());
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(find(id)).map(Holder.Reference::value);
    }

    public Optional<T> getOptional(ResourceKey<T> key) {
        return getOptional(key.identifier());
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(find(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return key.isFor(this.key) ? get(key.identifier()) : Optional.empty();
    }

    public Optional<Holder.Reference<T>> get(int id) {
        bootstrap();
        return id >= 0 && id < byNumber.size() ? Optional.of(byNumber.get(id)) : Optional.empty();
    }

    public boolean containsKey(Identifier id) {
        return find(id) != null;
    }

    public boolean containsKey(ResourceKey<T> key) {
        return key.isFor(this.key) && containsKey(key.identifier());
    }

    /** The holder of a value: its registered reference, or a direct holder if it is not registered. */
    public Holder<T> wrapAsHolder(T value) {
        bootstrap();
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    /** The number of a value in registration order (the network id), -1 if unknown. */
    public int getId(T value) {
        bootstrap();
        Holder.Reference<T> holder = byValue.get(value);
        // This stays -1 in a defaulted registry too, while Minecraft's defaulted registry answers
        // the default entry's number.
        return holder == null ? -1 : byNumber.indexOf(holder);
    }

    public T byId(int id) {
        return get(id).map(Holder.Reference::value).orElseGet(() -> {
            Holder.Reference<T> holder = fallback();
            return holder == null ? null : holder.value();
        });
    }

    public int size() {
        bootstrap();
        return byNumber.size();
    }

    public Set<Identifier> keySet() {
        bootstrap();
        return Collections.unmodifiableSet(byId.keySet());
    }

    public Set<Map.Entry<Identifier, Holder.Reference<T>>> entrySet() {
        bootstrap();
        return Collections.unmodifiableSet(byId.entrySet());
    }

    public Stream<T> stream() {
        bootstrap();
        return byNumber.stream().map(Holder.Reference::value);
    }

    public Stream<Holder.Reference<T>> listElements() {
        bootstrap();
        return byNumber.stream();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    /** Encodes a value as its id; decoding an unknown id is an error. */
    public Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> {
            Holder.Reference<T> holder = find(id);
            return holder != null ? DataResult.success(holder.value()) : DataResult.error(() -> "Unknown registry key in " + key + ": " + id);
        }, value -> {
            Holder.Reference<T> holder = byValue.get(value);
            // Minecraft gives an error result when encoding an unregistered value; here the encode
            // throws.
            if (holder == null) throw new IllegalArgumentException("Unregistered value in " + key + ": " + value);
            return holder.key().identifier();
        });
    }

    public Codec<Holder<T>> holderByNameCodec() {
        // As in byNameCodec, an unregistered holder throws while encoding rather than giving an
        // error result as in Minecraft.
        return Identifier.CODEC.comapFlatMap(id -> {
            Holder.Reference<T> holder = find(id);
            return holder != null ? DataResult.<Holder<T>>success(holder) : DataResult.error(() -> "Unknown registry key in " + key + ": " + id);
        }, holder -> holder.unwrapKey().orElseThrow(() -> new IllegalArgumentException("Unregistered holder in " + key)).identifier());
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
