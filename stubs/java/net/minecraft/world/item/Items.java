// Stand-in for Minecraft's Items: vanilla items registered in BuiltInRegistries.ITEM under their names. Every
// vanilla block without a named item here gets a block item of the same name; blocks that have no item of
// their own (fluids, fire, wall variants, plant parts) get none.
package net.minecraft.world.item;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public final class Items {
    public static final Item AIR = register("air", new Item(properties("air")));
    public static final Item COBBLESTONE = block("cobblestone", "cobblestone");
    public static final Item OAK_LOG = block("oak_log", "oak_log");
    public static final Item SPRUCE_LOG = block("spruce_log", "spruce_log");
    public static final Item OAK_PLANKS = block("oak_planks", "oak_planks");
    public static final Item CHEST = block("chest", "chest");
    public static final Item CHIPPED_ANVIL = block("chipped_anvil", "chipped_anvil");
    public static final Item DAMAGED_ANVIL = block("damaged_anvil", "damaged_anvil");
    public static final Item ANVIL = block("anvil", "anvil");
    public static final Item FURNACE = block("furnace", "furnace");
    public static final Item CRAFTING_TABLE = block("crafting_table", "crafting_table");
    public static final Item SMITHING_TABLE = block("smithing_table", "smithing_table");
    public static final Item IRON_BLOCK = block("iron_block", "iron_block");
    public static final Item GOLD_BLOCK = block("gold_block", "gold_block");
    public static final Item DIAMOND_BLOCK = block("diamond_block", "diamond_block");
    public static final Item LANTERN = block("lantern", "lantern");
    public static final Item LADDER = block("ladder", "ladder");
    public static final Item SCAFFOLDING = block("scaffolding", "scaffolding");
    public static final Item RAIL = block("rail", "rail");
    public static final Item STONE = block("stone", "stone");
    public static final Item DIRT = block("dirt", "dirt");
    public static final Item GLOW_BERRIES = block("glow_berries", "cave_vines");
    public static final Item REDSTONE = block("redstone", "redstone_wire");
    public static final Item STRING = block("string", "tripwire");
    public static final Item WHEAT_SEEDS = block("wheat_seeds", "wheat");
    public static final Item CARROT = block("carrot", "carrots");
    public static final Item POTATO = block("potato", "potatoes");
    public static final Item SWEET_BERRIES = block("sweet_berries", "sweet_berry_bush");
    /**
     * This plain BlockItem only ever places the standing torch. Minecraft's torch item places the
     * wall torch when it is used on the side of a block.
     */
    public static final Item TORCH = block("torch", "torch");
    public static final Item COAL = item("coal", properties("coal"));
    public static final Item CHARCOAL = item("charcoal", properties("charcoal"));
    public static final Item DIAMOND = item("diamond", properties("diamond"));
    public static final Item EMERALD = item("emerald", properties("emerald"));
    public static final Item LAPIS_LAZULI = item("lapis_lazuli", properties("lapis_lazuli"));
    public static final Item QUARTZ = item("quartz", properties("quartz"));
    public static final Item AMETHYST_SHARD = item("amethyst_shard", properties("amethyst_shard"));
    public static final Item RAW_IRON = item("raw_iron", properties("raw_iron"));
    public static final Item RAW_COPPER = item("raw_copper", properties("raw_copper"));
    public static final Item RAW_GOLD = item("raw_gold", properties("raw_gold"));
    public static final Item IRON_INGOT = item("iron_ingot", properties("iron_ingot"));
    public static final Item COPPER_INGOT = item("copper_ingot", properties("copper_ingot"));
    public static final Item GOLD_INGOT = item("gold_ingot", properties("gold_ingot"));
    /**
     * No damage-resistance component is set here, whereas in Minecraft netherite items survive
     * fire and lava.
     */
    public static final Item NETHERITE_INGOT = item("netherite_ingot", properties("netherite_ingot"));
    public static final Item NETHERITE_SCRAP = item("netherite_scrap", properties("netherite_scrap"));
    public static final Item IRON_NUGGET = item("iron_nugget", properties("iron_nugget"));
    public static final Item GOLD_NUGGET = item("gold_nugget", properties("gold_nugget"));
    public static final Item COPPER_NUGGET = item("copper_nugget", properties("copper_nugget"));
    public static final Item STICK = item("stick", properties("stick"));
    public static final Item BOWL = item("bowl", properties("bowl"));
    public static final Item FEATHER = item("feather", properties("feather"));
    public static final Item GUNPOWDER = item("gunpowder", properties("gunpowder"));
    public static final Item WHEAT = item("wheat", properties("wheat"));
    public static final Item BREAD = item("bread", properties("bread"));
    public static final Item FLINT = item("flint", properties("flint"));
    public static final Item LEATHER = item("leather", properties("leather"));
    public static final Item PAPER = item("paper", properties("paper"));
    public static final Item BOOK = item("book", properties("book"));
    public static final Item WRITABLE_BOOK = item("writable_book", properties("writable_book").stacksTo(1));
    public static final Item WRITTEN_BOOK = item("written_book", properties("written_book").stacksTo(16));
    public static final Item ENCHANTED_BOOK = item("enchanted_book", properties("enchanted_book").stacksTo(1));
    public static final Item COMPASS = item("compass", properties("compass"));
    public static final Item MAP = item("map", properties("map"));
    public static final Item FILLED_MAP = item("filled_map", properties("filled_map"));
    public static final Item CLOCK = item("clock", properties("clock"));
    public static final Item SPYGLASS = item("spyglass", properties("spyglass").stacksTo(1));
    public static final Item BUCKET = item("bucket", properties("bucket").stacksTo(16));
    public static final Item WATER_BUCKET = item("water_bucket", properties("water_bucket").stacksTo(1));
    public static final Item LAVA_BUCKET = item("lava_bucket", properties("lava_bucket").stacksTo(1));
    public static final Item MILK_BUCKET = item("milk_bucket", properties("milk_bucket").stacksTo(1));
    /**
     * No food component is set on the foods here, unlike Minecraft, so nothing marks these stacks
     * as edible.
     */
    public static final Item APPLE = item("apple", properties("apple"));
    public static final Item GOLDEN_APPLE = item("golden_apple", properties("golden_apple"));
    public static final Item BAKED_POTATO = item("baked_potato", properties("baked_potato"));
    public static final Item GOLDEN_CARROT = item("golden_carrot", properties("golden_carrot"));
    public static final Item COOKED_SALMON = item("cooked_salmon", properties("cooked_salmon"));
    public static final Item SALMON = item("salmon", properties("salmon"));
    public static final Item COD = item("cod", properties("cod"));
    public static final Item COOKED_COD = item("cooked_cod", properties("cooked_cod"));
    public static final Item BEEF = item("beef", properties("beef"));
    public static final Item COOKED_BEEF = item("cooked_beef", properties("cooked_beef"));
    public static final Item PORKCHOP = item("porkchop", properties("porkchop"));
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop", properties("cooked_porkchop"));
    public static final Item DRIED_KELP = item("dried_kelp", properties("dried_kelp"));
    public static final Item EGG = item("egg", properties("egg").stacksTo(16));
    public static final Item SUGAR = item("sugar", properties("sugar"));
    public static final Item BONE = item("bone", properties("bone"));
    public static final Item BONE_MEAL = item("bone_meal", properties("bone_meal"));
    public static final Item ENDER_PEARL = item("ender_pearl", properties("ender_pearl").stacksTo(16));
    public static final Item ENDER_EYE = item("ender_eye", properties("ender_eye"));
    public static final Item SLIME_BALL = item("slime_ball", properties("slime_ball"));
    public static final Item CLAY_BALL = item("clay_ball", properties("clay_ball"));
    public static final Item BRICK = item("brick", properties("brick"));
    public static final Item GLOWSTONE_DUST = item("glowstone_dust", properties("glowstone_dust"));
    public static final Item BLAZE_ROD = item("blaze_rod", properties("blaze_rod"));
    public static final Item POTION = item("potion", properties("potion").stacksTo(1));
    public static final Item SPLASH_POTION = item("splash_potion", properties("splash_potion").stacksTo(1));
    public static final Item LINGERING_POTION = item("lingering_potion", properties("lingering_potion").stacksTo(1));
    public static final Item GLASS_BOTTLE = item("glass_bottle", properties("glass_bottle"));
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle", properties("experience_bottle"));
    public static final Item OMINOUS_BOTTLE = item("ominous_bottle", properties("ominous_bottle"));
    public static final Item ARROW = item("arrow", properties("arrow"));
    public static final Item TIPPED_ARROW = item("tipped_arrow", properties("tipped_arrow"));
    public static final Item NAME_TAG = item("name_tag", properties("name_tag"));
    public static final Item LEAD = item("lead", properties("lead"));
    public static final Item SADDLE = item("saddle", properties("saddle").stacksTo(1));
    public static final Item MINECART = item("minecart", properties("minecart").stacksTo(1));
    public static final Item OAK_BOAT = item("oak_boat", properties("oak_boat").stacksTo(1));
    public static final Item ARMOR_STAND = item("armor_stand", properties("armor_stand").stacksTo(16));
    public static final Item FIREWORK_ROCKET = item("firework_rocket", properties("firework_rocket"));
    public static final Item FIREWORK_STAR = item("firework_star", properties("firework_star"));
    public static final Item BUNDLE = item("bundle", properties("bundle").stacksTo(1));
    public static final Item SNOWBALL = item("snowball", properties("snowball").stacksTo(16));
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", properties("totem_of_undying").stacksTo(1));
    /**
     * The head, doors, saplings, sign, bed, cake and flower pot are plain items here that place
     * nothing. Their blocks also get no item from the loop below, because these names are already
     * registered, so byBlock gives air for them. In Minecraft each of these items places its
     * block.
     */
    public static final Item PLAYER_HEAD = item("player_head", properties("player_head"));
    public static final Item OAK_DOOR = item("oak_door", properties("oak_door"));
    public static final Item SPRUCE_DOOR = item("spruce_door", properties("spruce_door"));
    public static final Item OAK_SAPLING = item("oak_sapling", properties("oak_sapling"));
    public static final Item SPRUCE_SAPLING = item("spruce_sapling", properties("spruce_sapling"));
    public static final Item BIRCH_SAPLING = item("birch_sapling", properties("birch_sapling"));
    /**
     * The sign stacks to 64 here, while Minecraft's signs stack to 16.
     */
    public static final Item OAK_SIGN = item("oak_sign", properties("oak_sign"));
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = item("netherite_upgrade_smithing_template", properties("netherite_upgrade_smithing_template"));
    public static final Item WHITE_BED = item("white_bed", properties("white_bed").stacksTo(1));
    public static final Item CAKE = item("cake", properties("cake").stacksTo(1));
    public static final Item FLOWER_POT = item("flower_pot", properties("flower_pot"));
    public static final Item PAINTING = item("painting", properties("painting"));
    public static final Item ITEM_FRAME = item("item_frame", properties("item_frame"));
    /**
     * The bow, crossbow, shield, tools and weapons below carry only durability and stack size
     * here. In Minecraft they also carry components such as tool, attribute modifiers or blocking,
     * and several have their own item classes.
     */
    public static final Item BOW = item("bow", properties("bow").durability(384));
    public static final Item CROSSBOW = item("crossbow", properties("crossbow").durability(465));
    public static final Item SHIELD = item("shield", properties("shield").durability(336));
    public static final Item FLINT_AND_STEEL = item("flint_and_steel", properties("flint_and_steel").durability(64));
    public static final Item SHEARS = item("shears", properties("shears").durability(238));
    public static final Item FISHING_ROD = item("fishing_rod", properties("fishing_rod").durability(64));
    public static final Item BRUSH = register("brush", new BrushItem(properties("brush").durability(64)));
    public static final Item WOODEN_PICKAXE = item("wooden_pickaxe", properties("wooden_pickaxe").durability(59));
    public static final Item WOODEN_AXE = item("wooden_axe", properties("wooden_axe").durability(59));
    public static final Item WOODEN_SHOVEL = item("wooden_shovel", properties("wooden_shovel").durability(59));
    public static final Item WOODEN_HOE = item("wooden_hoe", properties("wooden_hoe").durability(59));
    public static final Item WOODEN_SWORD = item("wooden_sword", properties("wooden_sword").durability(59));
    public static final Item STONE_PICKAXE = item("stone_pickaxe", properties("stone_pickaxe").durability(131));
    public static final Item STONE_AXE = item("stone_axe", properties("stone_axe").durability(131));
    public static final Item STONE_SHOVEL = item("stone_shovel", properties("stone_shovel").durability(131));
    public static final Item STONE_HOE = item("stone_hoe", properties("stone_hoe").durability(131));
    public static final Item STONE_SWORD = item("stone_sword", properties("stone_sword").durability(131));
    public static final Item COPPER_PICKAXE = item("copper_pickaxe", properties("copper_pickaxe").durability(190));
    public static final Item COPPER_AXE = item("copper_axe", properties("copper_axe").durability(190));
    public static final Item COPPER_SHOVEL = item("copper_shovel", properties("copper_shovel").durability(190));
    public static final Item COPPER_HOE = item("copper_hoe", properties("copper_hoe").durability(190));
    public static final Item COPPER_SWORD = item("copper_sword", properties("copper_sword").durability(190));
    public static final Item IRON_PICKAXE = item("iron_pickaxe", properties("iron_pickaxe").durability(250));
    public static final Item IRON_AXE = item("iron_axe", properties("iron_axe").durability(250));
    public static final Item IRON_SHOVEL = item("iron_shovel", properties("iron_shovel").durability(250));
    public static final Item IRON_HOE = item("iron_hoe", properties("iron_hoe").durability(250));
    public static final Item IRON_SWORD = item("iron_sword", properties("iron_sword").durability(250));
    public static final Item GOLDEN_PICKAXE = item("golden_pickaxe", properties("golden_pickaxe").durability(32));
    public static final Item GOLDEN_AXE = item("golden_axe", properties("golden_axe").durability(32));
    public static final Item GOLDEN_SHOVEL = item("golden_shovel", properties("golden_shovel").durability(32));
    public static final Item GOLDEN_HOE = item("golden_hoe", properties("golden_hoe").durability(32));
    public static final Item GOLDEN_SWORD = item("golden_sword", properties("golden_sword").durability(32));
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", properties("diamond_pickaxe").durability(1561));
    public static final Item DIAMOND_AXE = item("diamond_axe", properties("diamond_axe").durability(1561));
    public static final Item DIAMOND_SHOVEL = item("diamond_shovel", properties("diamond_shovel").durability(1561));
    public static final Item DIAMOND_HOE = item("diamond_hoe", properties("diamond_hoe").durability(1561));
    public static final Item DIAMOND_SWORD = item("diamond_sword", properties("diamond_sword").durability(1561));
    public static final Item NETHERITE_PICKAXE = item("netherite_pickaxe", properties("netherite_pickaxe").durability(2031));
    public static final Item NETHERITE_AXE = item("netherite_axe", properties("netherite_axe").durability(2031));
    public static final Item NETHERITE_SHOVEL = item("netherite_shovel", properties("netherite_shovel").durability(2031));
    public static final Item NETHERITE_HOE = item("netherite_hoe", properties("netherite_hoe").durability(2031));
    public static final Item NETHERITE_SWORD = item("netherite_sword", properties("netherite_sword").durability(2031));
    /**
     * The armor carries only durability here. In Minecraft it also has equippable and
     * attribute-modifier components that let it be worn and give protection.
     */
    public static final Item LEATHER_HELMET = item("leather_helmet", properties("leather_helmet").durability(55));
    public static final Item LEATHER_CHESTPLATE = item("leather_chestplate", properties("leather_chestplate").durability(80));
    public static final Item LEATHER_LEGGINGS = item("leather_leggings", properties("leather_leggings").durability(75));
    public static final Item LEATHER_BOOTS = item("leather_boots", properties("leather_boots").durability(65));
    public static final Item CHAINMAIL_HELMET = item("chainmail_helmet", properties("chainmail_helmet").durability(165));
    public static final Item CHAINMAIL_CHESTPLATE = item("chainmail_chestplate", properties("chainmail_chestplate").durability(240));
    public static final Item CHAINMAIL_LEGGINGS = item("chainmail_leggings", properties("chainmail_leggings").durability(225));
    public static final Item CHAINMAIL_BOOTS = item("chainmail_boots", properties("chainmail_boots").durability(195));
    public static final Item COPPER_HELMET = item("copper_helmet", properties("copper_helmet").durability(121));
    public static final Item COPPER_CHESTPLATE = item("copper_chestplate", properties("copper_chestplate").durability(176));
    public static final Item COPPER_LEGGINGS = item("copper_leggings", properties("copper_leggings").durability(165));
    public static final Item COPPER_BOOTS = item("copper_boots", properties("copper_boots").durability(143));
    public static final Item IRON_HELMET = item("iron_helmet", properties("iron_helmet").durability(165));
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", properties("iron_chestplate").durability(240));
    public static final Item IRON_LEGGINGS = item("iron_leggings", properties("iron_leggings").durability(225));
    public static final Item IRON_BOOTS = item("iron_boots", properties("iron_boots").durability(195));
    public static final Item GOLDEN_HELMET = item("golden_helmet", properties("golden_helmet").durability(77));
    public static final Item GOLDEN_CHESTPLATE = item("golden_chestplate", properties("golden_chestplate").durability(112));
    public static final Item GOLDEN_LEGGINGS = item("golden_leggings", properties("golden_leggings").durability(105));
    public static final Item GOLDEN_BOOTS = item("golden_boots", properties("golden_boots").durability(91));
    public static final Item DIAMOND_HELMET = item("diamond_helmet", properties("diamond_helmet").durability(363));
    public static final Item DIAMOND_CHESTPLATE = item("diamond_chestplate", properties("diamond_chestplate").durability(528));
    public static final Item DIAMOND_LEGGINGS = item("diamond_leggings", properties("diamond_leggings").durability(495));
    public static final Item DIAMOND_BOOTS = item("diamond_boots", properties("diamond_boots").durability(429));
    public static final Item NETHERITE_HELMET = item("netherite_helmet", properties("netherite_helmet").durability(407));
    public static final Item NETHERITE_CHESTPLATE = item("netherite_chestplate", properties("netherite_chestplate").durability(592));
    public static final Item NETHERITE_LEGGINGS = item("netherite_leggings", properties("netherite_leggings").durability(555));
    public static final Item NETHERITE_BOOTS = item("netherite_boots", properties("netherite_boots").durability(481));

    // Blocks that no item places.
    private static final Set<String> NO_ITEM = Set.of("water", "lava", "bubble_column", "kelp_plant", "cave_vines_plant",
            "fire", "soul_fire", "nether_portal", "end_portal", "end_gateway", "tall_seagrass", "moving_piston",
            "piston_head");
    // Wall variants placed by the standing block's item.
    private static final Map<String, String> WALL_VARIANTS = Map.of("wall_torch", "torch");

    static {
        for (var entry : BuiltInRegistries.BLOCK.entrySet()) {
            Identifier id = entry.getKey();
            Block block = entry.getValue().value();
            if (!id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) || Item.BY_BLOCK.containsKey(block)) continue;
            String path = id.getPath();
            if (path.equals("air") || NO_ITEM.contains(path) || path.startsWith("potted_")) continue;
            String standing = WALL_VARIANTS.get(path);
            if (standing != null) {
                BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(standing))
                        .ifPresent(item -> Item.BY_BLOCK.put(block, item));
                continue;
            }
            if (BuiltInRegistries.ITEM.containsKey(id)) continue;
            // Every block that reaches this point gets a plain BlockItem that stacks to 64, if
            // this registry holds such blocks. That includes blocks Minecraft gives no item, such
            // as cave air or wall signs, and blocks Minecraft gives a smaller stack or its own
            // item class, such as shulker boxes, which stack to 1.
            Registry.register(BuiltInRegistries.ITEM, id,
                    new BlockItem(block, properties(path).useBlockDescriptionPrefix()));
        }
    }

    private Items() {
    }

    private static Item.Properties properties(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }

    private static Item item(String name, Item.Properties properties) {
        return register(name, new Item(properties));
    }

    // A block item when the block exists, else a plain item of that name.
    private static Item block(String name, String blockName) {
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(blockName)).orElse(null);
        Item.Properties properties = properties(name);
        if (name.equals(blockName)) properties.useBlockDescriptionPrefix();
        if (block == null) return item(name, properties);
        Item item = name.equals("scaffolding") ? new ScaffoldingBlockItem(block, properties) : new BlockItem(block, properties);
        return register(name, item);
    }
}
