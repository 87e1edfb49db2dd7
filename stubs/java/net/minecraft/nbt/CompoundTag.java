// Stand-in for Minecraft's CompoundTag: named tags, in insertion order.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> keySet() {
        return tags.keySet();
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public void putString(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag text ? Optional.of(text.value()) : Optional.empty();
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
}
