// Stand-in for Minecraft's Ingredient: the items a recipe slot accepts (listed items and/or an item tag).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import com.google.gson.JsonElement;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient implements Predicate<ItemStack> {
    static {
        // The vanilla item tags declare their members when ItemTags loads.
        Objects.requireNonNull(ItemTags.PLANKS);
    }

    private final Set<Item> items;
    private final List<TagKey<Item>> tags;

    private Ingredient(Set<Item> items, List<TagKey<Item>> tags) {
        this.items = items;
        this.tags = tags;
    }

    public static Ingredient of(Item... items) {
        return new Ingredient(Set.of(items), List.of());
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(Set.of(), List.of(tag));
    }

    // "ns:item", "#ns:tag", or a list of these.
    public static Ingredient fromJson(JsonElement json) {
        List<Item> items = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        List<JsonElement> entries = new ArrayList<>();
        if (json.isJsonArray()) json.getAsJsonArray().forEach(entries::add);
        else entries.add(json);
        // A list may mix tags and items here; the game's codec takes either one #tag or a list of
        // items.
        for (JsonElement entry : entries) {
            String text = entry.getAsString();
            if (text.startsWith("#")) {
                tags.add(TagKey.create(Registries.ITEM, Identifier.parse(text.substring(1))));
            } else {
                Identifier id = Identifier.parse(text);
                items.add(BuiltInRegistries.ITEM.getOptional(id)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown item " + id)));
            }
        }
        if (items.isEmpty() && tags.isEmpty()) throw new IllegalArgumentException("Empty ingredient");
        return new Ingredient(Set.copyOf(items), List.copyOf(tags));
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (items.contains(stack.getItem())) return true;
        for (TagKey<Item> tag : tags) if (stack.is(tag)) return true;
        return false;
    }
}
