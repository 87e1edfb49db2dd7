// Stand-in for Minecraft's ByteTag: a byte value of the NBT tree.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) {
        // Always allocates; the game's valueOf hands out cached instances.
        return new ByteTag(value);
    }

    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(value);
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(value) + "b";
    }
}
