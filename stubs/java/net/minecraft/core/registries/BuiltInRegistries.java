// Stand-in for Minecraft's BuiltInRegistries: the game's registries. Vanilla entries are registered by the
// classes named here (Items, Blocks, ...), loaded on a registry's first lookup; the mod registers its own
// through Registry.register. Data-driven registries (enchantments, biomes) are reached through registry(key).
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.StatType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * Holds only some of the game's registries, kept in a private map rather than in the game's public
 * root registry.
 */
public final class BuiltInRegistries {
    private static final Map<Identifier, Registry<?>> ROOT = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air", "net.minecraft.world.level.block.Blocks");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air", "net.minecraft.world.item.Items");
    public static final Registry<Fluid> FLUID = create(Registries.FLUID, "empty", "net.minecraft.world.level.material.Fluids");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig", "net.minecraft.world.entity.EntityType");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null,
            "net.minecraft.world.level.block.entity.BlockEntityType");
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null, "net.minecraft.world.inventory.MenuType");
    public static final Registry<TicketType> TICKET_TYPE = create(Registries.TICKET_TYPE, null, "net.minecraft.server.level.TicketType");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null,
            "net.minecraft.core.component.DataComponents");
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null, "net.minecraft.sounds.SoundEvents");
    public static final Registry<StatType<?>> STAT_TYPE = create(Registries.STAT_TYPE, null, "net.minecraft.stats.Stats");
    public static final Registry<Identifier> CUSTOM_STAT = create(Registries.CUSTOM_STAT, null, "net.minecraft.stats.Stats");
    public static final Registry<Potion> POTION = create(Registries.POTION, null, "net.minecraft.world.item.alchemy.Potions");
    public static final Registry<RecipeType<?>> RECIPE_TYPE = create(Registries.RECIPE_TYPE, null,
            "net.minecraft.world.item.crafting.RecipeType");

    static {
        // Data-driven in the game; plain registries here.
        create(Registries.ENCHANTMENT, null, "net.minecraft.world.item.enchantment.Enchantments");
        create(Registries.BIOME, null, "net.minecraft.world.level.biome.Biomes");
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultPath, String... owners) {
        Registry<T> registry = new Registry<>(key, defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath), owners);
        ROOT.put(key.identifier(), registry);
        return registry;
    }

    /** The registry with this key; throws if there is none. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        // The game has no such lookup in this class; its data-driven registries come from a
        // world's RegistryAccess, while this stub returns its own plain registries.
        Registry<?> registry = ROOT.get(key.identifier());
        if (registry == null) throw new IllegalStateException("Missing registry " + key.identifier());
        return (Registry<T>) registry;
    }
}
