/*
 * Supplies item-stack helpers for the market: a sellability check, a JSON encoding with size
 * limits, decoding back to a stack, canonical JSON ordering and counting how many inventory slots
 * a seller's lots occupy. requireSellable throws an IllegalArgumentException with a player-facing
 * message on the first rule broken. encode and canonical together give the same string for stacks
 * whose components are equal, which lets the catalogue and lot records compare items by text.
 */
package ru.elrirel.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class MarketItems {
    private MarketItems() {}

    /**
     * Rejects empty stacks, anything with damage, chipped or damaged anvils, and containers,
     * bundles or crossbows that still hold items.
     */
    public static void requireSellable(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Выберите предмет из инвентаря");
        if (stack.getDamageValue() != 0 || stack.is(Items.CHIPPED_ANVIL)
                || stack.is(Items.DAMAGED_ANVIL)) {
            throw new IllegalArgumentException("Сначала полностью почините предмет");
        }
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
        if (container != null && container.nonEmptyItemCopyStream().findAny().isPresent()
                || bundle != null && !bundle.isEmpty()
                || charged != null && !charged.isEmpty())
            throw new IllegalArgumentException("Сначала достаньте всё содержимое предмета");
        TypedEntityData<BlockEntityType<?>> block = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        TypedEntityData<EntityType<?>> entity = stack.get(DataComponents.ENTITY_DATA);
        CustomData bucket = stack.get(DataComponents.BUCKET_ENTITY_DATA);
        // Block entity, entity and bucket data are scanned as NBT for nested inventories, so
        // something like a shulker box holding stored item data is refused.
        if (block != null && storedItems(block.copyTagWithoutId())
                || entity != null && storedItems(entity.copyTagWithoutId())
                || bucket != null && storedItems(bucket.copyTag())) {
            throw new IllegalArgumentException("Сначала достаньте всё содержимое предмета");
        }
    }

    /**
     * Walks compounds and lists recursively. A key naming an inventory or equipment field counts
     * only if it holds an actual item; otherwise the search continues inside it.
     */
    private static boolean storedItems(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.keySet()) {
                Tag child = compound.get(key);
                if (Set.of("Items", "Inventory", "items", "inventory",
                        "HandItems", "ArmorItems", "equipment").contains(key) && hasItem(child)) {
                    return true;
                }
                if (storedItems(child)) return true;
            }
        } else if (tag instanceof ListTag list) {
            for (Tag child : list) if (storedItems(child)) return true;
        }
        return false;
    }

    /**
     * An item is any compound at any depth with a non-empty id other than minecraft:air, so empty
     * slot entries do not count.
     */
    private static boolean hasItem(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            if (compound.getString("id").filter(id -> !id.isEmpty() && !id.equals("minecraft:air")).isPresent()) return true;
            for (String key : compound.keySet()) if (hasItem(compound.get(key))) return true;
        } else if (tag instanceof ListTag list) {
            for (Tag child : list) if (hasItem(child)) return true;
        }
        return false;
    }

    public static String encode(ItemStack stack, ServerLevel level) {
        // The copy is forced to count 1, so the string describes the item and not how many there
        // are. Keys are sorted through canonical.
        String value = canonical(ItemStack.CODEC
                .encodeStart(level.registryAccess().createSerializationContext(JsonOps.INSTANCE), stack.copyWithCount(1))
                .getOrThrow()).toString();
        // Two limits apply: at most 128 KiB of JSON text and at most 48 KiB in the network
        // encoding.
        if (value.getBytes(StandardCharsets.UTF_8).length > 128 * 1024) {
            throw new IllegalArgumentException("Этот предмет содержит слишком много данных для рынка");
        }
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        try {
            ItemStack.STREAM_CODEC.encode(wire, stack.copyWithCount(1));
            if (wire.readableBytes() > 48 * 1024) {
                throw new IllegalArgumentException("Этот предмет содержит слишком много данных для рынка");
            }
        } finally {
            // The temporary buffer is released even when encoding throws or the size check fails.
            wire.release();
        }
        return value;
    }

    public static ItemStack decode(String encoded, ServerLevel level) {
        return ItemStack.CODEC.parse(
                level.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                JsonParser.parseString(encoded)).getOrThrow();
    }

    /**
     * Object keys are re-inserted in sorted order at every depth and array order is kept, so equal
     * data gives the same string whatever order the codec produced.
     */
    public static JsonElement canonical(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject result = new JsonObject();
            new TreeMap<>(value.getAsJsonObject().asMap()).forEach(
                    (key, child) -> result.add(key, canonical(child)));
            return result;
        }
        if (value.isJsonArray()) {
            JsonArray result = new JsonArray();
            value.getAsJsonArray().forEach(child -> result.add(canonical(child)));
            return result;
        }
        return value.deepCopy();
    }

    /**
     * Counts the seller's lots per item key and rounds each total up to whole stacks. For example,
     * 100 items with a max stack of 64 occupy 2 slots.
     */
    public static int slots(List<MarketState.Lot> lots, UUID seller) {
        Map<String, Long> groups = new HashMap<>();
        Map<String, Integer> limits = new HashMap<>();
        for (MarketState.Lot lot : lots) {
            if (!lot.seller().equals(seller)) continue;
            groups.merge(lot.item(), (long) lot.quantity(), Long::sum);
            // When several lots share an item key, the max stack of the last one seen is used for
            // that group.
            limits.put(lot.item(), lot.maxStack());
        }
        long slots = 0;
        for (Map.Entry<String, Long> entry : groups.entrySet()) {
            int limit = limits.get(entry.getKey());
            // Ceiling division requires a positive limit; Math.toIntExact throws if the total does
            // not fit in an int.
            slots += entry.getValue() / limit + (entry.getValue() % limit == 0 ? 0 : 1);
        }
        return Math.toIntExact(slots);
    }
}
