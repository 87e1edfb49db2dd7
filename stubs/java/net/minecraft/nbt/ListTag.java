// Stand-in for Minecraft's ListTag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() {
        return 9;
    }

    /** Writes the elements; a list of mixed types is written as compounds, each other value wrapped under "". */
    @Override
    public void write(DataOutput output) throws IOException {
        byte type = isEmpty() ? 0 : get(0).getId();
        boolean mixed = stream().anyMatch(tag -> tag.getId() != type);
        output.writeByte(mixed ? 10 : type);
        output.writeInt(size());
        for (Tag tag : this) {
            // A compound whose only key is "" is written unwrapped here and comes back from NbtIo
            // as its inner value; the game wraps such a compound again.
            if (mixed && !(tag instanceof CompoundTag)) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", tag);
                wrapper.write(output);
            } else {
                tag.write(output);
            }
        }
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : this) copy.add(tag.copy());
        return copy;
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<String> getString(int index) {
        return index >= 0 && index < size() && get(index) instanceof StringTag text ? Optional.of(text.value()) : Optional.empty();
    }
}
