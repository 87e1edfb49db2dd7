// Stand-in for Minecraft's DataComponentMap: the components an item stack carries, by type. Its CODEC writes
// {"minecraft:damage": 3, ...} (persistent types only); STREAM_CODEC sends the same as NBT bytes. A stack
// keeps here only the components that differ from its item's defaults, as the game saves them.
package net.minecraft.core.component;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * Mutable here: set and remove change a map in place, where the game's DataComponentMap is
 * read-only and changes go through a builder or a patched map.
 */
public final class DataComponentMap {
    private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

    public static final Codec<DataComponentMap> CODEC = Codec.of(new Codec.Encoding<>() {
        public <T> DataResult<T> encode(DataComponentMap input, DynamicOps<T> ops) {
            return input.write(ops);
        }
    }, new Codec.Decoding<>() {
        public <T> DataResult<DataComponentMap> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> read(ops, fields));
        }
    });

    /**
     * The game sends components with each type's own stream codec, keyed by registry id; this stub
     * encodes the whole map with CODEC into an NBT compound under "components" and sends its
     * bytes, so transient types never arrive.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentMap> STREAM_CODEC = StreamCodec.of(
            (buffer, map) -> {
                CompoundTag root = new CompoundTag();
                root.put("components", map.write(NbtOps.INSTANCE).getOrThrow());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (DataOutputStream data = new DataOutputStream(bytes)) {
                    data.writeByte(root.getId());
                    data.writeUTF("");
                    root.write(data);
                } catch (IOException error) {
                    throw new UncheckedIOException(error);
                }
                buffer.writeByteArray(bytes.toByteArray());
            },
            buffer -> {
                byte[] bytes = buffer.readByteArray(2 * 1024 * 1024);
                try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes))) {
                    Tag components = NbtIo.read(data).get("components");
                    return CODEC.parse(NbtOps.INSTANCE, components).getOrThrow(IllegalArgumentException::new);
                } catch (IOException error) {
                    throw new UncheckedIOException(error);
                }
            });

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return values.containsKey(type);
    }

    /** Sets a component (null removes it) and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? values.remove(type) : values.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) values.remove(type);
    }

    public Set<DataComponentType<?>> keySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** A copy holding the same values (component values are immutable). */
    public DataComponentMap copy() {
        DataComponentMap copy = new DataComponentMap();
        copy.values.putAll(values);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private <T> DataResult<T> write(DynamicOps<T> ops) {
        Map<String, T> fields = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Object> entry : values.entrySet()) {
            DataComponentType<Object> type = (DataComponentType<Object>) entry.getKey();
            if (type.isTransient()) continue;
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id == null) return DataResult.error(() -> "Unregistered component type " + type);
            DataResult<T> value = type.codec().encodeStart(ops, entry.getValue());
            if (value.isError()) return value.mapError(error -> id + ": " + error);
            fields.put(id.toString(), value.getOrThrow());
        }
        return DataResult.success(ops.createMap(fields));
    }

    @SuppressWarnings("unchecked")
    private static <T> DataResult<DataComponentMap> read(DynamicOps<T> ops, Map<String, T> fields) {
        DataComponentMap map = new DataComponentMap();
        for (Map.Entry<String, T> entry : fields.entrySet()) {
            Identifier id;
            try {
                id = Identifier.parse(entry.getKey());
            } catch (IllegalArgumentException error) {
                return DataResult.error(error::getMessage);
            }
            DataComponentType<Object> type = (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
            if (type == null || type.isTransient()) return DataResult.error(() -> "Unknown component type " + id);
            DataResult<Object> value = type.codec().parse(ops, entry.getValue());
            if (value.isError()) return value.mapError(error -> id + ": " + error).map(unused -> null);
            map.values.put(type, value.getOrThrow());
        }
        return DataResult.success(map);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentMap map && values.equals(map.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
