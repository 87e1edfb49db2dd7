// Stand-in for Minecraft's Tag: one value of the NBT tree, written in the NBT binary form.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    void write(DataOutput output) throws IOException;

    /** A deep copy (immutable tags return themselves). */
    Tag copy();
}
