// Stand-in for Minecraft's ListTag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(isEmpty() ? 0 : get(0).getId());
        output.writeInt(size());
        for (Tag tag : this) tag.write(output);
    }
}
