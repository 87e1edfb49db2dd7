// Stand-in for Minecraft's TagValueOutput: a ValueOutput that writes into a CompoundTag (values through NbtOps).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag output;

    TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag output) {
        this.reporter = reporter;
        this.ops = ops;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(reporter, lookup.createSerializationContext(NbtOps.INSTANCE), new CompoundTag());
    }

    public static TagValueOutput createWithoutContext(ProblemReporter reporter) {
        return new TagValueOutput(reporter, NbtOps.INSTANCE, new CompoundTag());
    }

    // The tag written so far (the same object, later writes still reach it).
    public CompoundTag buildResult() {
        return output;
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> encoded = codec.encodeStart(ops, value);
        if (encoded.isSuccess()) {
            output.put(key, encoded.getOrThrow());
        } else {
            reporter.report("Failed to encode field '" + key + "': " + encoded.errorMessage().orElse("?"));
        }
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) {
            store(key, codec, value);
        }
    }

    @Override
    public void putBoolean(String key, boolean value) {
        output.put(key, ops.createBoolean(value));
    }

    @Override
    public void putByte(String key, byte value) {
        // Stores the byte as an int tag made by ops.createInt, unlike Minecraft's TagValueOutput,
        // which writes a ByteTag under the key.
        output.put(key, ops.createInt(value));
    }

    @Override
    public void putShort(String key, short value) {
        // Also stores the short as an int tag, where Minecraft's TagValueOutput writes a ShortTag.
        output.put(key, ops.createInt(value));
    }

    @Override
    public void putInt(String key, int value) {
        output.put(key, ops.createInt(value));
    }

    @Override
    public void putLong(String key, long value) {
        output.put(key, ops.createLong(value));
    }

    @Override
    public void putFloat(String key, float value) {
        output.put(key, ops.createFloat(value));
    }

    @Override
    public void putDouble(String key, double value) {
        output.put(key, ops.createDouble(value));
    }

    @Override
    public void putString(String key, String value) {
        output.put(key, ops.createString(value));
    }

    @Override
    public void discard(String key) {
        output.remove(key);
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        // The child gets this output's own reporter, so a failure inside it names only the inner
        // key, whereas Minecraft's TagValueOutput gives each child a reporter scoped to the
        // field's path.
        return new TagValueOutput(reporter, ops, child);
    }

    @Override
    public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                CompoundTag child = new CompoundTag();
                list.add(child);
                return new TagValueOutput(reporter, ops, child);
            }

            @Override
            public void discardLast() {
                list.removeLast();
            }

            @Override
            public boolean isEmpty() {
                return list.isEmpty();
            }
        };
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new TypedOutputList<>() {
            @Override
            public void add(T value) {
                DataResult<Tag> encoded = codec.encodeStart(ops, value);
                if (encoded.isSuccess()) {
                    list.add(encoded.getOrThrow());
                } else {
                    reporter.report("Failed to encode an element of '" + key + "': " + encoded.errorMessage().orElse("?"));
                }
            }

            @Override
            public boolean isEmpty() {
                return list.isEmpty();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return output.keySet().isEmpty();
    }
}
