// Stand-in for Minecraft's TagValueInput: a ValueInput that reads from a CompoundTag (values through NbtOps).
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag input) {
        this.reporter = reporter;
        this.lookup = lookup;
        this.ops = lookup.createSerializationContext(NbtOps.INSTANCE);
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag input) {
        return new TagValueInput(reporter, lookup, input);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) {
            return Optional.empty();
        }
        DataResult<T> decoded = codec.parse(ops, tag);
        if (decoded.isError()) {
            reporter.report("Failed to decode field '" + key + "': " + decoded.errorMessage().orElse("?"));
        }
        return decoded.result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        // Each child shares this reporter here, while the game gives a child a reporter scoped to
        // its field, so reported problems name their path.
        return input.get(key) instanceof CompoundTag compound
            ? Optional.of(new TagValueInput(reporter, lookup, compound)) : Optional.empty();
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(reporter, lookup, new CompoundTag()));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        if (!(input.get(key) instanceof ListTag list)) {
            return Optional.empty();
        }
        List<ValueInput> children = new ArrayList<>();
        for (Tag tag : list) {
            if (tag instanceof CompoundTag compound) {
                children.add(new TagValueInput(reporter, lookup, compound));
            }
        }
        return Optional.of(new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return children.isEmpty();
            }

            @Override
            public Stream<ValueInput> stream() {
                return children.stream();
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return children.iterator();
            }
        });
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public Stream<ValueInput> stream() {
                return Stream.empty();
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return List.<ValueInput>of().iterator();
            }
        });
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        if (!(input.get(key) instanceof ListTag list)) {
            return Optional.empty();
        }
        List<T> values = new ArrayList<>();
        for (Tag tag : list) {
            DataResult<T> decoded = codec.parse(ops, tag);
            if (decoded.isSuccess()) {
                values.add(decoded.getOrThrow());
            } else {
                reporter.report("Failed to decode an element of '" + key + "': " + decoded.errorMessage().orElse("?"));
            }
        }
        return Optional.of(typed(values));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> typed(List.of()));
    }

    private static <T> TypedInputList<T> typed(List<T> values) {
        return new TypedInputList<>() {
            @Override
            public boolean isEmpty() {
                return values.isEmpty();
            }

            @Override
            public Stream<T> stream() {
                return values.stream();
            }

            @Override
            public Iterator<T> iterator() {
                return values.iterator();
            }
        };
    }

    private Optional<Number> number(String key) {
        Tag tag = input.get(key);
        return tag == null ? Optional.empty() : ops.getNumberValue(tag).result();
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return number(key).map(value -> value.intValue() != 0).orElse(fallback);
    }

    @Override
    public byte getByteOr(String key, byte fallback) {
        return number(key).map(Number::byteValue).orElse(fallback);
    }

    @Override
    public short getShortOr(String key, short fallback) {
        return number(key).map(Number::shortValue).orElse(fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return number(key).map(Number::floatValue).orElse(fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return number(key).map(Number::doubleValue).orElse(fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        Tag tag = input.get(key);
        return tag == null ? Optional.empty() : ops.getStringValue(tag).result();
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }
}
