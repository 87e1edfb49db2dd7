// Stand-in for Minecraft's TypedEntityData: the data of an entity or block entity carried by an item, with its
// type; saved as the tag with the type's id under "id".
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

public final class TypedEntityData<IdType> {
    private final IdType type;
    private final CompoundTag tag;

    private TypedEntityData(IdType type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    public static <IdType> TypedEntityData<IdType> of(IdType type, CompoundTag tag) {
        CompoundTag copy = tag.copy();
        copy.remove("id");
        return new TypedEntityData<>(type, copy);
    }

    public static <IdType> Codec<TypedEntityData<IdType>> codec(Registry<IdType> registry) {
        return CompoundTag.CODEC.comapFlatMap(tag -> {
            var id = tag.getString("id");
            if (id.isEmpty()) return DataResult.error(() -> "Missing id in " + tag);
            IdType type = registry.getOptional(Identifier.parse(id.get())).orElse(null);
            if (type == null) return DataResult.error(() -> "Unknown type " + id.get());
            return DataResult.success(of(type, tag));
        }, data -> {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", registry.getKey(data.type).toString());
            tag.merge(data.tag);
            return tag;
        });
    }

    public IdType type() {
        return type;
    }

    public CompoundTag copyTagWithoutId() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TypedEntityData<?> data && type.equals(data.type) && tag.equals(data.tag);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + tag.hashCode();
    }
}
