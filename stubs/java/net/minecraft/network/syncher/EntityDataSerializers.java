// Stand-in for Minecraft's EntityDataSerializers: the serializers of synced entity values.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;

/**
 * Only seven serializers are here; Minecraft's class has many more, such as item stacks and block
 * positions.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType(
            StreamCodec.<FriendlyByteBuf, Byte>of((buffer, value) -> buffer.writeByte(value), buffer -> (byte) buffer.readUnsignedByte()));
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(
            StreamCodec.<FriendlyByteBuf, Integer>of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt));
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType(
            StreamCodec.<FriendlyByteBuf, Long>of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong));
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(StreamCodec.<FriendlyByteBuf, Float>of(
            (buffer, value) -> buffer.writeInt(Float.floatToIntBits(value)), buffer -> Float.intBitsToFloat(buffer.readInt())));
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(
            StreamCodec.<FriendlyByteBuf, String>of((buffer, value) -> buffer.writeUtf(value, 32767), buffer -> buffer.readUtf(32767)));
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(
            StreamCodec.<FriendlyByteBuf, Boolean>of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean));
    /**
     * Components go as JSON text of at most 262144 characters, whereas Minecraft's serializer
     * sends them with its NBT-based stream codec.
     */
    public static final EntityDataSerializer<Component> COMPONENT = EntityDataSerializer.forValueType(StreamCodec.<FriendlyByteBuf, Component>of(
            (buffer, value) -> buffer.writeUtf(ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, value).getOrThrow().toString(), 262144),
            buffer -> ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(buffer.readUtf(262144))).getOrThrow()));
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.forValueType(
            StreamCodec.<FriendlyByteBuf, Optional<UUID>>of((buffer, value) -> {
                buffer.writeBoolean(value.isPresent());
                value.ifPresent(buffer::writeUUID);
            }, buffer -> buffer.readBoolean() ? Optional.of(buffer.readUUID()) : Optional.empty()));

    private EntityDataSerializers() {
    }
}
