// Stand-in for Minecraft's NbtIo: writes a compound as gzip-compressed NBT.
package net.minecraft.nbt;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        GZIPOutputStream compressed = new GZIPOutputStream(output);
        DataOutputStream data = new DataOutputStream(compressed);
        data.writeByte(tag.getId());
        data.writeUTF("");
        tag.write(data);
        data.flush();
        compressed.finish();
    }
}
