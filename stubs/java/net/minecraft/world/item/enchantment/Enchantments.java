// Stand-in for Minecraft's Enchantments: the vanilla enchantments, registered in the enchantment registry
// (reached through BuiltInRegistries.registry(Registries.ENCHANTMENT)). Supported items follow item id names.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    /**
     * Items qualify here by the path of their minecraft id, either a suffix or an exact name.
     * Minecraft instead uses item tags from data packs. An item in another namespace never
     * qualifies, because register checks the namespace.
     */
    private static final Predicate<String> HELMET = path -> path.endsWith("_helmet");
    private static final Predicate<String> CHESTPLATE = path -> path.endsWith("_chestplate");
    private static final Predicate<String> LEGGINGS = path -> path.endsWith("_leggings");
    private static final Predicate<String> BOOTS = path -> path.endsWith("_boots");
    private static final Predicate<String> ARMOR = HELMET.or(CHESTPLATE).or(LEGGINGS).or(BOOTS);
    private static final Predicate<String> SWORD = path -> path.endsWith("_sword");
    private static final Predicate<String> AXE = path -> path.endsWith("_axe") && !path.endsWith("_pickaxe");
    private static final Predicate<String> MINING = path -> path.endsWith("_pickaxe") || path.endsWith("_shovel")
            || path.endsWith("_hoe") || AXE.test(path);
    private static final Predicate<String> MACE = "mace"::equals;
    private static final Predicate<String> BOW = "bow"::equals;
    private static final Predicate<String> CROSSBOW = "crossbow"::equals;
    private static final Predicate<String> TRIDENT = "trident"::equals;
    private static final Predicate<String> FISHING_ROD = "fishing_rod"::equals;
    private static final Predicate<String> DURABLE = ARMOR.or(SWORD).or(MINING).or(MACE).or(BOW).or(CROSSBOW).or(TRIDENT)
            .or(FISHING_ROD).or(Set.of("shears", "flint_and_steel", "elytra", "shield", "carrot_on_a_stick",
                    "warped_fungus_on_a_stick", "brush")::contains);

    public static final ResourceKey<Enchantment> PROTECTION = register("protection", 4, ARMOR, "armor");
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = register("fire_protection", 4, ARMOR, "armor");
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = register("blast_protection", 4, ARMOR, "armor");
    public static final ResourceKey<Enchantment> PROJECTILE_PROTECTION = register("projectile_protection", 4, ARMOR, "armor");
    public static final ResourceKey<Enchantment> FEATHER_FALLING = register("feather_falling", 4, BOOTS, null);
    public static final ResourceKey<Enchantment> RESPIRATION = register("respiration", 3, HELMET, null);
    public static final ResourceKey<Enchantment> AQUA_AFFINITY = register("aqua_affinity", 1, HELMET, null);
    public static final ResourceKey<Enchantment> THORNS = register("thorns", 3, ARMOR, null);
    public static final ResourceKey<Enchantment> DEPTH_STRIDER = register("depth_strider", 3, BOOTS, "boots");
    public static final ResourceKey<Enchantment> FROST_WALKER = register("frost_walker", 2, BOOTS, "boots");
    public static final ResourceKey<Enchantment> SOUL_SPEED = register("soul_speed", 3, BOOTS, null);
    public static final ResourceKey<Enchantment> SWIFT_SNEAK = register("swift_sneak", 3, LEGGINGS, null);
    public static final ResourceKey<Enchantment> BINDING_CURSE = register("binding_curse", 1, ARMOR.or("elytra"::equals), null);
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness", 5, SWORD.or(AXE), "damage");
    public static final ResourceKey<Enchantment> SMITE = register("smite", 5, SWORD.or(AXE).or(MACE), "damage");
    public static final ResourceKey<Enchantment> BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5, SWORD.or(AXE).or(MACE), "damage");
    public static final ResourceKey<Enchantment> KNOCKBACK = register("knockback", 2, SWORD, null);
    public static final ResourceKey<Enchantment> FIRE_ASPECT = register("fire_aspect", 2, SWORD.or(MACE), null);
    public static final ResourceKey<Enchantment> LOOTING = register("looting", 3, SWORD, null);
    public static final ResourceKey<Enchantment> SWEEPING_EDGE = register("sweeping_edge", 3, SWORD, null);
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 5, MINING.or("shears"::equals), null);
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch", 1, MINING, "mining");
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 3, MINING, "mining");
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 3, DURABLE, null);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 1, DURABLE, "bow_infinite");
    public static final ResourceKey<Enchantment> VANISHING_CURSE = register("vanishing_curse", 1,
            DURABLE.or(Set.of("compass", "recovery_compass", "carved_pumpkin")::contains), null);
    public static final ResourceKey<Enchantment> POWER = register("power", 5, BOW, null);
    public static final ResourceKey<Enchantment> PUNCH = register("punch", 2, BOW, null);
    public static final ResourceKey<Enchantment> FLAME = register("flame", 1, BOW, null);
    public static final ResourceKey<Enchantment> INFINITY = register("infinity", 1, BOW, "bow_infinite");
    public static final ResourceKey<Enchantment> LUCK_OF_THE_SEA = register("luck_of_the_sea", 3, FISHING_ROD, null);
    public static final ResourceKey<Enchantment> LURE = register("lure", 3, FISHING_ROD, null);
    /**
     * Loyalty, riptide and channeling share one group here, so loyalty and channeling also reject
     * each other. In Minecraft, only riptide excludes the other two.
     */
    public static final ResourceKey<Enchantment> LOYALTY = register("loyalty", 3, TRIDENT, "riptide");
    public static final ResourceKey<Enchantment> IMPALING = register("impaling", 5, TRIDENT, null);
    public static final ResourceKey<Enchantment> RIPTIDE = register("riptide", 3, TRIDENT, "riptide");
    public static final ResourceKey<Enchantment> CHANNELING = register("channeling", 1, TRIDENT, "riptide");
    public static final ResourceKey<Enchantment> MULTISHOT = register("multishot", 1, CROSSBOW, "crossbow");
    public static final ResourceKey<Enchantment> QUICK_CHARGE = register("quick_charge", 3, CROSSBOW, null);
    public static final ResourceKey<Enchantment> PIERCING = register("piercing", 4, CROSSBOW, "crossbow");
    public static final ResourceKey<Enchantment> DENSITY = register("density", 5, MACE, "damage");
    public static final ResourceKey<Enchantment> BREACH = register("breach", 4, MACE, "damage");
    public static final ResourceKey<Enchantment> WIND_BURST = register("wind_burst", 3, MACE, null);

    private Enchantments() {
    }

    /** The registered holder of an enchantment. */
    public static Holder<Enchantment> holder(ResourceKey<Enchantment> key) {
        return BuiltInRegistries.<Enchantment>registry(Registries.ENCHANTMENT).getOrThrow(key);
    }

    /**
     * Fills a built-in registry when this class loads. In Minecraft, enchantments are data-driven
     * and live in a registry reached through the world's registry access.
     */
    private static ResourceKey<Enchantment> register(String name, int maxLevel, Predicate<String> items, String group) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Predicate<Identifier> supported = item -> item.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && items.test(item.getPath());
        Registry.register(BuiltInRegistries.<Enchantment>registry(Registries.ENCHANTMENT), id, new Enchantment(maxLevel, supported, group));
        return ResourceKey.create(Registries.ENCHANTMENT, id);
    }
}
