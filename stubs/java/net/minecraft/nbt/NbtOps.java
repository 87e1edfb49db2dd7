// Stand-in for Minecraft's NbtOps: the NBT format for codecs (compounds for maps, list tags for lists).
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return new IntTag(value);
    }

    @Override
    public Tag createLong(long value) {
        return new LongTag(value);
    }

    @Override
    public Tag createFloat(float value) {
        return new FloatTag(value);
    }

    @Override
    public Tag createDouble(double value) {
        return new DoubleTag(value);
    }

    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag compound = new CompoundTag();
        values.forEach((key, value) -> {
            if (value != EndTag.INSTANCE) compound.put(key, value);
        });
        return compound;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag text ? DataResult.success(text.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag list ? DataResult.success(List.copyOf(list)) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> values = new LinkedHashMap<>();
        for (String key : compound.keySet()) values.put(key, compound.get(key));
        return DataResult.success(values);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
