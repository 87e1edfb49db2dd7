// Stand-in for Minecraft's ItemStack: an item, a count and the data components that differ from the item's.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;

public final class ItemStack {
    // The empty stack: no item, count 0. Never changed.
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    // Saves {"id": "ns:path", "count": n (when not 1), "components": {...} (when any)}; empty stacks are an error.
    public static final Codec<ItemStack> CODEC = Codec.of(new Codec.Encoding<>() {
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops) {
            if (input.isEmpty()) return DataResult.error(() -> "Item must not be minecraft:air");
            return input.write(ops);
        }
    }, new Codec.Decoding<>() {
        public <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T input) {
            return read(ops, input);
        }
    });

    // Like CODEC, but an empty stack is saved as an empty map and read back as EMPTY.
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(new Codec.Encoding<>() {
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops) {
            return input.isEmpty() ? DataResult.success(ops.createMap(Map.of())) : input.write(ops);
        }
    }, new Codec.Decoding<>() {
        public <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> fields = ops.getMap(input);
            if (fields.isSuccess() && fields.getOrThrow().isEmpty()) return DataResult.success(EMPTY);
            return read(ops, input);
        }
    });

    // Count (0 = empty), then the item id and the component patch.
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                if (stack.isEmpty()) {
                    buffer.writeVarInt(0);
                    return;
                }
                buffer.writeVarInt(stack.getCount());
                // The item goes on the wire as its name string of up to 256 characters, whereas
                // Minecraft writes the item as its numeric registry id, so these bytes do not
                // match the game's own packets.
                buffer.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), 256);
                DataComponentMap.STREAM_CODEC.encode(buffer, stack.components);
            },
            buffer -> {
                int count = buffer.readVarInt();
                if (count <= 0) return EMPTY;
                Identifier id = Identifier.parse(buffer.readUtf(256));
                Item item = BuiltInRegistries.ITEM.getOptional(id)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown item " + id));
                ItemStack stack = new ItemStack(item, count);
                DataComponentMap patch = DataComponentMap.STREAM_CODEC.decode(buffer);
                for (DataComponentType<?> type : patch.keySet()) stack.copyComponent(type, patch);
                return stack;
            });

    // Like OPTIONAL_STREAM_CODEC, but refuses empty stacks.
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                OPTIONAL_STREAM_CODEC.encode(buffer, stack);
            },
            buffer -> {
                ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buffer);
                // An empty stack throws IllegalArgumentException here on both encode and decode,
                // whereas Minecraft throws its encoder and decoder exceptions.
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                return stack;
            });

    private final Item item;
    private int count;
    // Only the components that differ from the item's defaults.
    private final DataComponentMap components;

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
        this.components = new DataComponentMap();
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, new DataComponentMap());
    }

    private ItemStack(Item item, int count, DataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    // Takes part of this stack away as a new stack.
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public void limitSize(int size) {
        if (!isEmpty() && getCount() > size) setCount(size);
    }

    // Uses up some of the stack unless the player is in creative mode.
    public void consume(int amount, Player player) {
        if (player == null || !player.isCreative()) shrink(amount);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty() || count <= 0) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    // A copy of this stack; this stack becomes empty.
    public ItemStack copyAndClear() {
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    // Components

    public <T> T get(DataComponentType<? extends T> type) {
        if (components.has(type)) return components.get(type);
        return isEmpty() ? null : item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    // Sets a component (null drops this stack's own value; the item's default stays); returns the previous value.
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        T previous = get(type);
        T fallback = item == null ? null : item.components().get(type);
        if (value == null || value.equals(fallback)) components.remove(type);
        else components.set(type, value);
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        // Only this stack's own value is dropped, so a default that the item carries still shows
        // through get and has. Minecraft's stack instead records the removal, and after that the
        // stack no longer has the component at all.
        components.remove(type);
        return previous;
    }

    // The components that differ from the item's defaults (a copy).
    public DataComponentMap getComponentsPatch() {
        return components.copy();
    }

    private <T> void copyComponent(DataComponentType<T> type, DataComponentMap from) {
        set(type, from.get(type));
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        // Damageable items never stack here, whereas Minecraft lets one stack while it is
        // undamaged if its maximum stack size is above 1.
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public boolean isDamageableItem() {
        // The unbreakable component is not checked here, whereas in Minecraft an unbreakable item
        // does not count as damageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    // The custom name, else the item name component, else the item's translated name.
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        if (name != null) return name;
        return getItem().getName(this);
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.is(second.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem())) return false;
        if (first.isEmpty() && second.isEmpty()) return true;
        return first.components.equals(second.components);
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        if (first == second) return true;
        return first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    private <T> DataResult<T> write(DynamicOps<T> ops) {
        Map<String, T> fields = new LinkedHashMap<>();
        fields.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(item).toString()));
        if (count != 1) fields.put("count", ops.createInt(count));
        if (!components.isEmpty()) {
            DataResult<T> encoded = DataComponentMap.CODEC.encodeStart(ops, components);
            if (encoded.isError()) return encoded;
            fields.put("components", encoded.getOrThrow());
        }
        return DataResult.success(ops.createMap(fields));
    }

    private static <T> DataResult<ItemStack> read(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(fields -> {
            T idValue = fields.get("id");
            if (idValue == null) return DataResult.error(() -> "No key id in " + fields.keySet());
            DataResult<String> idText = ops.getStringValue(idValue);
            if (idText.isError()) return idText.map(unused -> null);
            Identifier id;
            try {
                id = Identifier.parse(idText.getOrThrow());
            } catch (IllegalArgumentException invalid) {
                return DataResult.error(invalid::getMessage);
            }
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            if (item.isEmpty() || item.get() == Items.AIR) return DataResult.error(() -> "Unknown item " + id);
            int count = 1;
            T countValue = fields.get("count");
            if (countValue != null) {
                DataResult<Number> number = ops.getNumberValue(countValue);
                if (number.isError()) return number.map(unused -> null);
                count = number.getOrThrow().intValue();
                if (count < 1 || count > 99) {
                    int bad = count;
                    return DataResult.error(() -> "Count " + bad + " outside of range [1:99]");
                }
            }
            ItemStack stack = new ItemStack(item.get(), count);
            T componentsValue = fields.get("components");
            if (componentsValue != null) {
                DataResult<DataComponentMap> patch = DataComponentMap.CODEC.parse(ops, componentsValue);
                if (patch.isError()) return patch.map(unused -> null);
                for (DataComponentType<?> type : patch.getOrThrow().keySet()) stack.copyComponent(type, patch.getOrThrow());
            }
            return DataResult.success(stack);
        });
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
