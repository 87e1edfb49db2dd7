// Stand-in for Minecraft's DataComponentType: one kind of item component, with the codec that saves it
// (none for transient components).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Builds without any stream codec; the game's builder throws when none was given, while this stub
 * keeps no network form at all.
 */
public final class DataComponentType<T> {
    private final Codec<T> codec;

    private DataComponentType(Codec<T> codec) {
        this.codec = codec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public Codec<T> codec() {
        return codec;
    }

    public Codec<T> codecOrThrow() {
        if (codec == null) throw new IllegalStateException(this + " is not a persistent component");
        return codec;
    }

    public boolean isTransient() {
        return codec == null;
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id == null ? "DataComponentType[unregistered]" : id.toString();
    }

    public static final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            return new DataComponentType<>(codec);
        }
    }
}
