// Stand-in for Minecraft's Item: a registered kind of item with its default components.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class Item {
    // Block -> its item, filled as block items are made.
    static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final ResourceKey<Item> id;
    private final boolean blockPrefix;
    private final DataComponentMap components;

    public Item(Properties properties) {
        this.id = properties.id;
        this.blockPrefix = properties.blockPrefix;
        this.components = properties.components.copy();
    }

    // The item of a block, or air when the block has none.
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item != null ? item : Items.AIR;
    }

    public Item asItem() {
        return this;
    }

    // The components every stack of this item starts with.
    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public String getDescriptionId() {
        Identifier key = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        if (key == null) return "item.unregistered";
        return (blockPrefix ? "block." : "item.") + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    // Using the item on a block; plain items do nothing.
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key != null ? key.toString() : "Item[unregistered]";
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private boolean blockPrefix;
        private final DataComponentMap components = new DataComponentMap();

        public Properties() {
            // Minecraft's Properties also start items with rarity, lore, enchantments and repair
            // cost; this stub sets only the stack size.
            components.set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        // The name comes from the block ("block.ns.path").
        public Properties useBlockDescriptionPrefix() {
            blockPrefix = true;
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        // A damageable item: one per stack, with a damage counter.
        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }
}
