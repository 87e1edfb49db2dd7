// Stand-in for Minecraft's DataComponents: the item component types, registered in
// BuiltInRegistries.DATA_COMPONENT_TYPE with the codecs that save them.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.OminousBottleAmplifier;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.saveddata.maps.MapId;

/**
 * Only a small subset of the game's component types, each registered with just a persistent codec
 * and no network codec, so none of them is transient here, unlike several types in the game.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.intRange(1, 99));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.intRange(1, Integer.MAX_VALUE));
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.intRange(0, Integer.MAX_VALUE));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost", Codec.intRange(0, Integer.MAX_VALUE));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", ChargedProjectiles.CODEC);
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", BundleContents.CODEC);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", PotionContents.CODEC);
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content", WrittenBookContent.CODEC);
    public static final DataComponentType<MapId> MAP_ID = register("map_id", MapId.CODEC);
    public static final DataComponentType<TypedEntityData<EntityType<?>>> ENTITY_DATA = register("entity_data",
            Codec.lazyInitialized(() -> TypedEntityData.codec(BuiltInRegistries.ENTITY_TYPE)));
    public static final DataComponentType<CustomData> BUCKET_ENTITY_DATA = register("bucket_entity_data", CustomData.CODEC);
    public static final DataComponentType<TypedEntityData<BlockEntityType<?>>> BLOCK_ENTITY_DATA = register("block_entity_data",
            Codec.lazyInitialized(() -> TypedEntityData.codec(BuiltInRegistries.BLOCK_ENTITY_TYPE)));
    public static final DataComponentType<OminousBottleAmplifier> OMINOUS_BOTTLE_AMPLIFIER = register("ominous_bottle_amplifier",
            OminousBottleAmplifier.CODEC);
    public static final DataComponentType<FireworkExplosion> FIREWORK_EXPLOSION = register("firework_explosion", FireworkExplosion.CODEC);
    public static final DataComponentType<Fireworks> FIREWORKS = register("fireworks", Fireworks.CODEC);
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state", BlockItemStateProperties.CODEC);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", ItemContainerContents.CODEC);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                DataComponentType.<T>builder().persistent(codec).build());
    }
}
