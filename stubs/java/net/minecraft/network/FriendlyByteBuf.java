// Stand-in for Minecraft's FriendlyByteBuf: Minecraft's wire formats (VarInt, UTF-8 strings, UUIDs, enums)
// over a real Netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Wraps a ByteBuf without extending it, so it cannot be passed where a ByteBuf is expected and has
 * only the methods below; Minecraft's FriendlyByteBuf extends ByteBuf.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte next = source.readByte();
            value |= (long) (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength)
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /**
     * Bad lengths throw IllegalArgumentException here, where Minecraft throws Netty's
     * DecoderException.
     */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3 || length > source.readableBytes())
            throw new IllegalArgumentException("Invalid string length " + length);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength)
            throw new IllegalArgumentException("String too long (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeUUID(UUID value) {
        source.writeLong(value.getMostSignificantBits());
        source.writeLong(value.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        int ordinal = readVarInt();
        T[] values = type.getEnumConstants();
        if (ordinal < 0 || ordinal >= values.length) throw new IllegalArgumentException("Invalid " + type.getSimpleName() + " " + ordinal);
        return values[ordinal];
    }

    public FriendlyByteBuf writeByteArray(byte[] value) {
        writeVarInt(value.length);
        source.writeBytes(value);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength || length > source.readableBytes())
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public boolean release() {
        return source.release();
    }
}
