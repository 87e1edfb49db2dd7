/*
 * Prices item stacks from a JSON catalogue that is loaded once, when the class initialises.
 * evaluate encodes the stack, drops cosmetic components and marks the stack unknown when a
 * component outside the functional set appears. Potions, fireworks, ominous bottles, written books
 * and maps then get their own rules, and enchantments add to the price while curses scale it down.
 * It returns a Valuation whose key joins the item id with the canonical JSON of the remaining
 * properties. A zero base means the stack could not be priced automatically; searchText builds the
 * lowercase text a search is matched against.
 */
package ru.elrirel.market;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.OminousBottleAmplifier;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class MarketCatalog {
    /**
     * maxLevel bounds the accepted rank, first is the price at rank 1 (each further rank doubles
     * it) and curse switches from adding a price to the curse discount.
     */
    private record Enchantment(int maxLevel, long first, boolean curse) {}

    private record Catalog(
            Map<String, String> names,
            Map<String, String> potionNames,
            Map<String, Long> items,
            Map<String, Enchantment> enchantments,
            Map<String, long[]> potions) {}

    /**
     * key groups stacks that the catalogue treats as equivalent; base of 0 marks a stack the rules
     * could not price.
     */
    public record Valuation(String key, long base) {
        public boolean automatic() {
            return base > 0;
        }
    }

    private static final Catalog DATA = load();

    /**
     * Components listed here are left out of the valuation key and do not affect pricing, so
     * stacks differing only in them share one key.
     */
    private static final Set<String> COSMETIC = Set.of("custom_name", "item_name", "lore", "trim",
            "dyed_color", "banner_patterns", "base_color", "profile", "instrument",
            "bucket_entity_data", "writable_book_content", "map_color", "map_decorations",
            "tooltip_display", "damage", "container", "bundle_contents", "charged_projectiles");

    private static final Set<String> FUNCTIONAL = Set.of("enchantments", "stored_enchantments", "potion_contents",
            "fireworks", "firework_explosion", "ominous_bottle_amplifier", "repair_cost",
            "written_book_content", "map_id");

    private MarketCatalog() {}

    /**
     * Gson fills the Catalog record by field name. A missing resource or an I/O error during
     * static initialisation makes the whole class unusable.
     */
    private static Catalog load() {
        try (InputStream input = MarketCatalog.class.getResourceAsStream("/data/elrirel/market/catalog.json")) {
            if (input == null) throw new IllegalStateException("Missing market catalogue");
            return new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), Catalog.class);
        } catch (IOException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    public static long baseItem(String id) {
        return DATA.items.getOrDefault(id, 0L);
    }

    public static String searchText(ItemStack stack) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String text = id + " " + DATA.names.getOrDefault(id, "") + " " + stack.getHoverName().getString();
        PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
        if (potion != null) {
            text += " " + potion.potion()
                    .flatMap(Holder::unwrapKey)
                    .map(k -> DATA.potionNames.getOrDefault(k.identifier().toString(), ""))
                    .orElse("");
        }
        // Lowercasing with the root locale and folding ё to е lets a query match whichever of the
        // two letters it uses.
        return text.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    public static Valuation evaluate(ItemStack stack, ServerLevel level) {
        String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        long base = baseItem(item);
        JsonObject properties = new JsonObject();
        JsonObject encoded = JsonParser.parseString(MarketItems.encode(stack, level)).getAsJsonObject();
        JsonObject components = encoded.has("components") ? encoded.getAsJsonObject("components") : new JsonObject();
        // known starts from whether the catalogue lists the item, and later steps only ever clear
        // it. A stack whose item is missing from the catalogue therefore stays unpriced even when
        // a potion or firework rule below would set a base.
        boolean known = base > 0;
        for (Map.Entry<String, JsonElement> entry : components.entrySet()) {
            // Component keys are stripped of the minecraft: prefix before being compared with the
            // two sets and stored in properties.
            String key = entry.getKey().replace("minecraft:", "");
            if (COSMETIC.contains(key)) continue;
            if (!FUNCTIONAL.contains(key)) known = false;
            properties.add(key, entry.getValue());
        }
        try {
            PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
            if (potion != null) {
                String type = potion.potion()
                        .flatMap(Holder::unwrapKey)
                        .map(k -> k.identifier().toString())
                        .orElse("");
                long[] prices = DATA.potions.get(type);
                int form = switch (item) {
                    case "minecraft:potion" -> 0;
                    case "minecraft:splash_potion" -> 1;
                    case "minecraft:lingering_potion" -> 2;
                    case "minecraft:tipped_arrow" -> 3;
                    default -> -1;
                };
                // Custom effects, a potion type missing from the catalogue, or an item outside the
                // four potion forms all leave the stack unpriced.
                if (prices == null || !potion.customEffects().isEmpty() || form < 0) {
                    known = false;
                } else {
                    // The form index selects the column of the catalogue's price row: 0 potion, 1
                    // splash, 2 lingering, 3 tipped arrow. The full component JSON is then
                    // replaced by just the potion id, so only the type affects the key.
                    base = prices[form];
                    properties.addProperty("potion_contents", type);
                }
            }
            Fireworks fireworks = stack.get(DataComponents.FIREWORKS);
            if (fireworks != null) {
                int flight = fireworks.flightDuration();
                int stars = fireworks.explosions().size();
                // Flight 1 to 3 is accepted, with at most 8 minus flight stars. For example,
                // flight 2 allows up to 6 stars.
                if (flight < 1 || flight > 3 || stars > 8 - flight) {
                    known = false;
                } else {
                    // Integer division by 3; for example, flight 2 with 3 stars gives (1 + 16 + 30
                    // + 2) / 3 = 49 / 3 = 16. The key then keeps only flight and star count.
                    base = (1L + 8L * flight + 10L * stars + 2L) / 3L;
                    properties.addProperty("fireworks", flight + ":" + stars);
                }
            }
            if (stack.has(DataComponents.FIREWORK_EXPLOSION)) properties.remove("firework_explosion");
            OminousBottleAmplifier amplifier = stack.get(DataComponents.OMINOUS_BOTTLE_AMPLIFIER);
            if (amplifier != null) {
                // Amplifier 0 to 4 is accepted and priced at 32 per level step, so amplifier 2
                // gives 32 × 3 = 96.
                if (amplifier.value() < 0 || amplifier.value() > 4) known = false;
                else base = 32L * (amplifier.value() + 1);
            }
            WrittenBookContent written = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            // The key keeps only the book's generation in place of its full content; a map is
            // keyed by scale and locked flag, and a map without saved data is unpriced.
            if (written != null) properties.addProperty("written_book_content", written.generation());
            if (stack.has(DataComponents.MAP_ID)) {
                MapItemSavedData map = MapItem.getSavedData(stack, level);
                if (map == null) known = false;
                else properties.addProperty("map_id", map.scale + ":" + map.locked);
            }
            BigInteger total = BigInteger.valueOf(base);
            int curses = 0;
            List<Holder<net.minecraft.world.item.enchantment.Enchantment>> applied = new ArrayList<>();
            // Both applied and stored enchantments feed one shared list, so compatibility is
            // checked across the two components together.
            for (DataComponentType<ItemEnchantments> type : List.of(
                    DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)) {
                ItemEnchantments enchantments = stack.get(type);
                if (enchantments == null) continue;
                for (Object2IntMap.Entry<Holder<net.minecraft.world.item.enchantment.Enchantment>> entry
                        : enchantments.entrySet()) {
                    String id = entry.getKey().unwrapKey().map(k -> k.identifier().toString()).orElse("");
                    Enchantment rule = DATA.enchantments.get(id);
                    int rank = entry.getIntValue();
                    // An unlisted enchantment or a rank outside 1..maxLevel marks the stack
                    // unknown and is skipped entirely, adding neither price nor a curse.
                    if (rule == null || rank < 1 || rank > rule.maxLevel) {
                        known = false;
                        continue;
                    }
                    // Incompatibility with an earlier entry, or an enchantment that cannot go on
                    // this item (enchanted books exempt), clears known but still counts toward the
                    // price below.
                    if (!applied.stream().allMatch(other ->
                            net.minecraft.world.item.enchantment.Enchantment.areCompatible(other, entry.getKey()))) {
                        known = false;
                    }
                    if (!stack.is(Items.ENCHANTED_BOOK)
                            && !entry.getKey().value().canEnchant(stack)) known = false;
                    applied.add(entry.getKey());
                    if (rule.curse) {
                        curses++;
                    } else {
                        // The price doubles per rank: first 10 at rank 3 adds 10 shifted left 2,
                        // which is 40.
                        total = total.add(BigInteger.valueOf(rule.first).shiftLeft(rank - 1));
                    }
                }
            }
            // Each curse multiplies the total by 3/4, rounding up: adding denominator minus one
            // before dividing turns the floor into a ceiling. For example, 100 with one curse
            // gives (300 + 3) / 4 = 75, and with two curses (900 + 15) / 16 = 57.
            BigInteger denominator = BigInteger.valueOf(4).pow(curses);
            total = total.multiply(BigInteger.valueOf(3).pow(curses))
                    .add(denominator.subtract(BigInteger.ONE))
                    .divide(denominator);
            // The price is never below 1. longValueExact throws ArithmeticException when the total
            // exceeds a long, and the catch below turns that into an unpriced result; totals above
            // half of Long.MAX_VALUE are also left unpriced.
            base = Math.max(1L, total.longValueExact());
            if (base > Long.MAX_VALUE / 2) known = false;
        } catch (ArithmeticException malformed) {
            known = false;
        }
        return new Valuation(item + "|" + MarketItems.canonical(properties), known ? base : 0L);
    }
}
