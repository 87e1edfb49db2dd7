// Stand-in for Minecraft's StringRepresentable: a value with a serialized name (block state values, directions).
package net.minecraft.util;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec of an enum by its serialized names. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        return Codec.STRING.comapFlatMap(name -> {
            for (E value : values.get()) if (value.getSerializedName().equals(name)) return DataResult.success(value);
            return DataResult.error(() -> "Unknown element name: " + name);
        }, StringRepresentable::getSerializedName);
    }
}
