// Stand-in for Minecraft's StringTag: a text value of the NBT tree.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(value);
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        // Always double quotes here; Minecraft switches to single quotes when the text contains a
        // double quote.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
