// Stand-in for Minecraft's FloatTag: a float value of the NBT tree.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) {
        // Always allocates; the game's valueOf reuses one shared instance for zero.
        return new FloatTag(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(value);
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(value) + "f";
    }
}
