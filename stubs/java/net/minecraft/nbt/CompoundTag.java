// Stand-in for Minecraft's CompoundTag: named tags, in insertion order. Getters answer Optional (empty when
// the key is missing or holds another type) or take a default ("...Or").
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Unlike the game's class, it has no array tags: there are no byte, int or long array getters or
 * putters.
 */
public class CompoundTag implements Tag {
    /** NBT as itself; other formats get the text form (SNBT), so number types survive JSON. */
    public static final Codec<CompoundTag> CODEC = Codec.of(new Codec.Encoding<>() {
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(CompoundTag input, DynamicOps<T> ops) {
            // The game converts a compound into other formats structurally, as objects and typed
            // numbers, rather than into one SNBT string.
            return DataResult.success(ops instanceof NbtOps ? (T) input.copy() : ops.createString(input.toString()));
        }
    }, new Codec.Decoding<>() {
        public <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, T input) {
            if (input instanceof CompoundTag compound) return DataResult.success(compound.copy());
            // Any input other than an NBT compound must be an SNBT string here, so a JSON object
            // fails to decode; the game's codec converts such an object structurally.
            return ops.getStringValue(input).flatMap(text -> {
                try {
                    return DataResult.success(TagParser.parseCompoundFully(text));
                } catch (IllegalArgumentException error) {
                    return DataResult.error(error::getMessage);
                }
            });
        }
    });

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putString(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public void putByte(String key, byte value) {
        tags.put(key, new ByteTag(value));
    }

    public void putShort(String key, short value) {
        tags.put(key, new ShortTag(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, new FloatTag(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, new DoubleTag(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    /** A UUID as four ints, as the game stores it. */
    public void putUUID(String key, UUID value) {
        // The game stores a UUID as one int array tag; this stub writes a list of four int tags,
        // which its getUUID reads back but which is not the game's layout.
        ListTag ints = new ListTag();
        long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
        for (long part : new long[] {most >> 32, most, least >> 32, least}) ints.add(new IntTag((int) part));
        tags.put(key, ints);
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag text ? Optional.of(text.value()) : Optional.empty();
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag number ? Optional.of(number.box()) : Optional.empty();
    }

    public Optional<Byte> getByte(String key) {
        return number(key).map(Number::byteValue);
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(Number::floatValue);
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    public Optional<Double> getDouble(String key) {
        return number(key).map(Number::doubleValue);
    }

    public double getDoubleOr(String key, double fallback) {
        return getDouble(key).orElse(fallback);
    }

    public Optional<Boolean> getBoolean(String key) {
        return number(key).map(number -> number.byteValue() != 0);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public Optional<UUID> getUUID(String key) {
        if (!(tags.get(key) instanceof ListTag list) || list.size() != 4) return Optional.empty();
        long[] parts = new long[4];
        for (int index = 0; index < 4; index++) {
            if (!(list.get(index) instanceof IntTag part)) return Optional.empty();
            parts[index] = part.value() & 0xFFFFFFFFL;
        }
        return Optional.of(new UUID(parts[0] << 32 | parts[1], parts[2] << 32 | parts[3]));
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag list ? Optional.of(list) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    /** Copies the other compound's entries into this one, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        for (var entry : other.tags.entrySet()) {
            if (entry.getValue() instanceof CompoundTag nested && tags.get(entry.getKey()) instanceof CompoundTag own)
                own.merge(nested);
            else
                tags.put(entry.getKey(), entry.getValue().copy());
        }
        return this;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
        return copy;
    }

    @Override
    public byte getId() {
        return 10;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (var entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(0);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && tags.equals(compound.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (var entry : tags.entrySet()) {
            if (text.length() > 1) text.append(',');
            String key = entry.getKey();
            boolean plain = !key.isEmpty() && key.chars().allMatch(character -> TagParser.isUnquoted((char) character));
            text.append(plain ? key : new StringTag(key).toString()).append(':').append(entry.getValue());
        }
        return text.append('}').toString();
    }
}
