// Stand-in for Minecraft's IntTag: a int value of the NBT tree.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) {
        // Always allocates; the game's valueOf reuses cached instances for small values.
        return new IntTag(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(value);
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
