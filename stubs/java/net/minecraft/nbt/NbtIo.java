// Stand-in for Minecraft's NbtIo: reads and writes a compound as (gzip-compressed) NBT.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /**
     * Finishes the gzip stream but leaves the caller's stream open; the game's writeCompressed
     * closes it.
     */
    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        GZIPOutputStream compressed = new GZIPOutputStream(output);
        DataOutputStream data = new DataOutputStream(compressed);
        data.writeByte(tag.getId());
        data.writeUTF("");
        tag.write(data);
        data.flush();
        compressed.finish();
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream output = Files.newOutputStream(file)) {
            writeCompressed(tag, output);
        }
    }

    /**
     * Takes no size quota, unlike the game's version, which reads under an NbtAccounter; the
     * caller's stream is also left open here.
     */
    public static CompoundTag readCompressed(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
        return read(data);
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            return readCompressed(input);
        }
    }

    /** Reads one named root compound (the name is dropped). */
    public static CompoundTag read(DataInput input) throws IOException {
        byte type = input.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag, got type " + type);
        input.readUTF();
        return (CompoundTag) readPayload(input, type, 0);
    }

    private static Tag readPayload(DataInput input, byte type, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT tree is too deep");
        return switch (type) {
            case 1 -> new ByteTag(input.readByte());
            case 2 -> new ShortTag(input.readShort());
            case 3 -> new IntTag(input.readInt());
            case 4 -> new LongTag(input.readLong());
            case 5 -> new FloatTag(input.readFloat());
            case 6 -> new DoubleTag(input.readDouble());
            case 8 -> new StringTag(input.readUTF());
            case 9 -> {
                byte elementType = input.readByte();
                int size = input.readInt();
                if (size < 0) throw new IOException("Negative list size");
                ListTag list = new ListTag();
                for (int index = 0; index < size; index++) {
                    Tag element = readPayload(input, elementType, depth + 1);
                    // A mixed list wraps its non-compound values as {"": value}.
                    if (element instanceof CompoundTag wrapper && wrapper.size() == 1 && wrapper.contains("")) element = wrapper.get("");
                    list.add(element);
                }
                yield list;
            }
            case 10 -> {
                CompoundTag compound = new CompoundTag();
                for (byte next = input.readByte(); next != 0; next = input.readByte()) {
                    String key = input.readUTF();
                    compound.put(key, readPayload(input, next, depth + 1));
                }
                yield compound;
            }
            // Byte, int and long arrays (types 7, 11 and 12) are read by the game but end here
            // with an IOException.
            default -> throw new IOException("Unsupported NBT tag type " + type);
        };
    }
}
