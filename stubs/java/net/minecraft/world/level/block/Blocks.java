// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the world generator use, each registered in
// BuiltInRegistries.BLOCK under minecraft:<lower-case name>. Copper comes in sets (weathering and waxed stages).
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block AIR = register("air", properties -> new AirBlock(properties), props(MapColor.NONE, SoundType.STONE, 0.0F, 0.0F).air().noCollision().replaceable());
    public static final Block STONE = register("stone", Block::new, props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final Block BEDROCK = register("bedrock", Block::new, props(MapColor.STONE, SoundType.STONE, -1.0F, 3600000.0F));
    public static final Block ANDESITE = register("andesite", Block::new, props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Block::new, props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final Block CALCITE = register("calcite", Block::new, props(MapColor.STONE, SoundType.STONE, 0.75F, 0.75F));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, props(MapColor.STONE, SoundType.STONE, 2.0F, 6.0F));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Block::new, props(MapColor.STONE, SoundType.STONE, 2.0F, 6.0F));
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", Block::new, props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", Block::new, props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", Block::new, props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, props(MapColor.STONE, SoundType.STONE, 2.0F, 6.0F));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", Block::new, props(MapColor.SAND, SoundType.STONE, 2.0F, 6.0F));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", Block::new, props(MapColor.STONE, SoundType.STONE, 2.0F, 6.0F));
    /**
     * The deepslate blocks from here to CHISELED_DEEPSLATE use a destroy time of 3.0. In
     * Minecraft, cobbled deepslate and the blocks copied from it take 3.5.
     */
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 3.0F, 6.0F));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 3.0F, 6.0F));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 3.0F, 6.0F));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 3.0F, 6.0F));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 3.0F, 6.0F));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 3.0F, 6.0F));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", Block::new, props(MapColor.STONE, SoundType.STONE, 2.0F, 6.0F));
    public static final Block NETHERRACK = register("netherrack", Block::new, props(MapColor.FIRE, SoundType.STONE, 0.4F, 0.4F));
    public static final Block PRISMARINE = register("prismarine", Block::new, props(MapColor.WATER, SoundType.STONE, 1.5F, 6.0F));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", Block::new, props(MapColor.STONE, SoundType.STONE, 1.5F, 1.5F));
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, props(MapColor.FIRE, SoundType.STONE, 0.5F, 0.5F));
    public static final Block GLOWSTONE = register("glowstone", Block::new, props(MapColor.SAND, SoundType.GLASS, 0.3F, 0.3F));
    public static final Block SEA_LANTERN = register("sea_lantern", Block::new, props(MapColor.WOOL, SoundType.GLASS, 0.3F, 0.3F));
    public static final Block GLASS = register("glass", Block::new, props(MapColor.NONE, SoundType.GLASS, 0.3F, 0.3F).noOcclusion());
    public static final Block COAL_ORE = register("coal_ore", Block::new, props(MapColor.STONE, SoundType.STONE, 3.0F, 3.0F));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 4.5F, 3.0F));
    public static final Block COPPER_ORE = register("copper_ore", Block::new, props(MapColor.STONE, SoundType.STONE, 3.0F, 3.0F));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 4.5F, 3.0F));
    public static final Block IRON_ORE = register("iron_ore", Block::new, props(MapColor.STONE, SoundType.STONE, 3.0F, 3.0F));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 4.5F, 3.0F));
    public static final Block GOLD_ORE = register("gold_ore", Block::new, props(MapColor.STONE, SoundType.STONE, 3.0F, 3.0F));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 4.5F, 3.0F));
    public static final Block LAPIS_ORE = register("lapis_ore", Block::new, props(MapColor.STONE, SoundType.STONE, 3.0F, 3.0F));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 4.5F, 3.0F));
    public static final Block REDSTONE_ORE = register("redstone_ore", Block::new, props(MapColor.STONE, SoundType.STONE, 3.0F, 3.0F));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 4.5F, 3.0F));
    public static final Block DIAMOND_ORE = register("diamond_ore", Block::new, props(MapColor.STONE, SoundType.STONE, 3.0F, 3.0F));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 4.5F, 3.0F));
    public static final Block EMERALD_ORE = register("emerald_ore", Block::new, props(MapColor.STONE, SoundType.STONE, 3.0F, 3.0F));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 4.5F, 3.0F));
    public static final Block IRON_BLOCK = register("iron_block", Block::new, props(MapColor.METAL, SoundType.METAL, 5.0F, 6.0F));
    public static final Block GOLD_BLOCK = register("gold_block", Block::new, props(MapColor.METAL, SoundType.METAL, 3.0F, 6.0F));
    public static final Block LAPIS_BLOCK = register("lapis_block", Block::new, props(MapColor.WATER, SoundType.STONE, 3.0F, 3.0F));
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block::new, props(MapColor.FIRE, SoundType.METAL, 5.0F, 6.0F));
    public static final Block DIRT = register("dirt", Block::new, props(MapColor.DIRT, SoundType.GRAVEL, 0.5F, 0.5F));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, props(MapColor.DIRT, SoundType.GRAVEL, 0.5F, 0.5F));
    public static final Block PODZOL = register("podzol", Block::new, props(MapColor.DIRT, SoundType.GRAVEL, 0.5F, 0.5F));
    public static final Block MYCELIUM = register("mycelium", Block::new, props(MapColor.DIRT, SoundType.GRASS, 0.6F, 0.6F));
    public static final Block MOSS_BLOCK = register("moss_block", Block::new, props(MapColor.PLANT, SoundType.GRASS, 0.1F, 0.1F));
    public static final GrassBlock GRASS_BLOCK = register("grass_block", properties -> new GrassBlock(properties), props(MapColor.GRASS, SoundType.GRASS, 0.6F, 0.6F));
    public static final FallingBlock SAND = register("sand", properties -> new FallingBlock(properties), props(MapColor.SAND, SoundType.SAND, 0.5F, 0.5F));
    public static final FallingBlock RED_SAND = register("red_sand", properties -> new FallingBlock(properties), props(MapColor.SAND, SoundType.SAND, 0.5F, 0.5F));
    public static final FallingBlock GRAVEL = register("gravel", properties -> new FallingBlock(properties), props(MapColor.STONE, SoundType.GRAVEL, 0.6F, 0.6F));
    public static final BrushableBlock SUSPICIOUS_SAND = register("suspicious_sand", properties -> new BrushableBlock(SAND, properties), props(MapColor.SAND, SoundType.SAND, 0.25F, 0.25F));
    /**
     * Snow here is always a single two-pixel layer. Minecraft's snow has a LAYERS property from 1
     * to 8, and its height grows with it.
     */
    public static final Block SNOW = register("snow", properties -> new FixedShapeBlock(properties, Block.box(0, 0, 0, 16, 2, 16)), props(MapColor.WOOL, SoundType.WOOL, 0.1F, 0.1F).noCollision().replaceable());
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, props(MapColor.WOOL, SoundType.WOOL, 0.25F, 0.25F).noCollision());
    public static final LiquidBlock WATER = register("water", properties -> new LiquidBlock(Fluids.WATER, properties), props(MapColor.WATER, SoundType.STONE, 100.0F, 100.0F).noCollision().replaceable());
    public static final LiquidBlock LAVA = register("lava", properties -> new LiquidBlock(Fluids.LAVA, properties), props(MapColor.FIRE, SoundType.STONE, 100.0F, 100.0F).noCollision().replaceable());
    public static final Block BUBBLE_COLUMN = register("bubble_column", properties -> new SubmergedPlantBlock(properties, Shapes.empty()), props(MapColor.WATER, SoundType.STONE, 0.0F, 0.0F).noCollision().replaceable());
    public static final Block SEAGRASS = register("seagrass", properties -> new SubmergedPlantBlock(properties, Block.box(2, 0, 2, 14, 12, 14)), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision().replaceable());
    public static final Block TALL_SEAGRASS = register("tall_seagrass", properties -> new SubmergedPlantBlock(properties, Block.box(2, 0, 2, 14, 16, 14)), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision().replaceable());
    public static final GrowingPlantHeadBlock KELP = register("kelp", properties -> new GrowingPlantHeadBlock(properties, Direction.UP, Block.box(0, 0, 0, 16, 9, 16), true, () -> Blocks.KELP_PLANT), props(MapColor.WATER, SoundType.GRASS, 0.0F, 0.0F).noCollision());
    public static final GrowingPlantBodyBlock KELP_PLANT = register("kelp_plant", properties -> new GrowingPlantBodyBlock(properties, Direction.UP, Shapes.block(), true, () -> Blocks.KELP), props(MapColor.WATER, SoundType.GRASS, 0.0F, 0.0F).noCollision());
    public static final GrowingPlantHeadBlock CAVE_VINES = register("cave_vines", properties -> new GrowingPlantHeadBlock(properties, Direction.DOWN, Block.box(1, 0, 1, 15, 16, 15), false, () -> Blocks.CAVE_VINES_PLANT), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision());
    public static final GrowingPlantBodyBlock CAVE_VINES_PLANT = register("cave_vines_plant", properties -> new GrowingPlantBodyBlock(properties, Direction.DOWN, Block.box(1, 0, 1, 15, 16, 15), false, () -> Blocks.CAVE_VINES), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision());
    public static final Block SHORT_GRASS = register("short_grass", properties -> new FixedShapeBlock(properties, Block.box(2, 0, 2, 14, 13, 14)), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision().replaceable());
    /**
     * Tall grass and large fern are single blocks here. In Minecraft they are two-block plants
     * with a lower and upper half.
     */
    public static final Block TALL_GRASS = register("tall_grass", properties -> new FixedShapeBlock(properties, Block.box(2, 0, 2, 14, 16, 14)), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision().replaceable());
    public static final Block FERN = register("fern", properties -> new FixedShapeBlock(properties, Block.box(2, 0, 2, 14, 13, 14)), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision().replaceable());
    public static final Block LARGE_FERN = register("large_fern", properties -> new FixedShapeBlock(properties, Block.box(2, 0, 2, 14, 16, 14)), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision().replaceable());
    public static final Block WITHER_ROSE = register("wither_rose", properties -> new FixedShapeBlock(properties, Block.box(5, 0, 5, 11, 10, 11)), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision());
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", properties -> new FixedShapeBlock(properties, Block.box(1, 0, 1, 15, 16, 15)), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision());
    public static final Block SUGAR_CANE = register("sugar_cane", properties -> new FixedShapeBlock(properties, Block.box(2, 0, 2, 14, 16, 14)), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision());
    public static final VineBlock VINE = register("vine", properties -> new VineBlock(properties), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noCollision().replaceable());
    public static final Block AZALEA = register("azalea", properties -> new FixedShapeBlock(properties, Shapes.or(Block.box(0, 8, 0, 16, 16, 16), Block.box(6, 0, 6, 10, 8, 10))), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noOcclusion());
    public static final Block FLOWERING_AZALEA = register("flowering_azalea", properties -> new FixedShapeBlock(properties, Shapes.or(Block.box(0, 8, 0, 16, 16, 16), Block.box(6, 0, 6, 10, 8, 10))), props(MapColor.PLANT, SoundType.GRASS, 0.0F, 0.0F).noOcclusion());
    public static final Block BAMBOO = register("bamboo", properties -> new FixedShapeBlock(properties, Block.box(6.5, 0, 6.5, 9.5, 16, 9.5)), props(MapColor.PLANT, SoundType.WOOD, 1.0F, 1.0F).noOcclusion());
    public static final Block CACTUS = register("cactus", properties -> new FixedShapeBlock(properties, Block.box(1, 0, 1, 15, 16, 15)), props(MapColor.PLANT, SoundType.WOOL, 0.4F, 0.4F).noOcclusion());
    public static final Block COBWEB = register("cobweb", properties -> new FixedShapeBlock(properties, Shapes.block()), props(MapColor.WOOL, SoundType.STONE, 4.0F, 4.0F).noCollision());
    public static final Block FIRE = register("fire", properties -> new FixedShapeBlock(properties, Shapes.empty()), props(MapColor.FIRE, SoundType.WOOL, 0.0F, 0.0F).noCollision().replaceable());
    public static final Block SOUL_FIRE = register("soul_fire", properties -> new FixedShapeBlock(properties, Shapes.empty()), props(MapColor.FIRE, SoundType.WOOL, 0.0F, 0.0F).noCollision().replaceable());
    public static final Block POTTED_FERN = register("potted_fern", properties -> new FixedShapeBlock(properties, Block.box(5, 0, 5, 11, 6, 11)), props(MapColor.NONE, SoundType.STONE, 0.0F, 0.0F).noOcclusion());
    public static final Block NETHER_PORTAL = register("nether_portal", properties -> new FixedShapeBlock(properties, Block.box(0, 0, 6, 16, 16, 10)), props(MapColor.NONE, SoundType.GLASS, -1.0F, 0.0F).noCollision());
    public static final Block END_PORTAL = register("end_portal", properties -> new FixedShapeBlock(properties, Block.box(0, 6, 0, 16, 12, 16)), props(MapColor.NONE, SoundType.STONE, -1.0F, 3600000.0F).noCollision());
    public static final Block END_GATEWAY = register("end_gateway", Block::new, props(MapColor.NONE, SoundType.STONE, -1.0F, 3600000.0F).noCollision());
    public static final RotatedPillarBlock OAK_LOG = register("oak_log", properties -> new RotatedPillarBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 2.0F));
    public static final RotatedPillarBlock SPRUCE_LOG = register("spruce_log", properties -> new RotatedPillarBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 2.0F));
    public static final RotatedPillarBlock STRIPPED_OAK_LOG = register("stripped_oak_log", properties -> new RotatedPillarBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 2.0F));
    public static final RotatedPillarBlock STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", properties -> new RotatedPillarBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 2.0F));
    public static final RotatedPillarBlock STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log", properties -> new RotatedPillarBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 2.0F));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, props(MapColor.WOOD, SoundType.WOOD, 2.0F, 3.0F));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Block::new, props(MapColor.WOOD, SoundType.WOOD, 2.0F, 3.0F));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", Block::new, props(MapColor.WOOD, SoundType.WOOD, 2.0F, 3.0F));
    public static final LeavesBlock OAK_LEAVES = register("oak_leaves", properties -> new LeavesBlock(properties), props(MapColor.PLANT, SoundType.GRASS, 0.2F, 0.2F).noOcclusion());
    public static final LeavesBlock SPRUCE_LEAVES = register("spruce_leaves", properties -> new LeavesBlock(properties), props(MapColor.PLANT, SoundType.GRASS, 0.2F, 0.2F).noOcclusion());
    public static final LeavesBlock AZALEA_LEAVES = register("azalea_leaves", properties -> new LeavesBlock(properties), props(MapColor.PLANT, SoundType.GRASS, 0.2F, 0.2F).noOcclusion());
    public static final LeavesBlock FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", properties -> new LeavesBlock(properties), props(MapColor.PLANT, SoundType.GRASS, 0.2F, 0.2F).noOcclusion());
    public static final Block BOOKSHELF = register("bookshelf", Block::new, props(MapColor.WOOD, SoundType.WOOD, 1.5F, 1.5F));
    public static final StairBlock SPRUCE_STAIRS = register("spruce_stairs", properties -> new StairBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 3.0F));
    public static final StairBlock DARK_OAK_STAIRS = register("dark_oak_stairs", properties -> new StairBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 3.0F));
    public static final StairBlock STONE_BRICK_STAIRS = register("stone_brick_stairs", properties -> new StairBlock(properties), props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final StairBlock MOSSY_STONE_BRICK_STAIRS = register("mossy_stone_brick_stairs", properties -> new StairBlock(properties), props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final StairBlock DEEPSLATE_TILE_STAIRS = register("deepslate_tile_stairs", properties -> new StairBlock(properties), props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 3.0F, 6.0F));
    public static final SlabBlock SPRUCE_SLAB = register("spruce_slab", properties -> new SlabBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 3.0F));
    public static final SlabBlock DARK_OAK_SLAB = register("dark_oak_slab", properties -> new SlabBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 3.0F));
    public static final SlabBlock STONE_BRICK_SLAB = register("stone_brick_slab", properties -> new SlabBlock(properties), props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final SlabBlock MOSSY_STONE_BRICK_SLAB = register("mossy_stone_brick_slab", properties -> new SlabBlock(properties), props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final SlabBlock DEEPSLATE_TILE_SLAB = register("deepslate_tile_slab", properties -> new SlabBlock(properties), props(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 3.0F, 6.0F));
    public static final SlabBlock SMOOTH_STONE_SLAB = register("smooth_stone_slab", properties -> new SlabBlock(properties), props(MapColor.STONE, SoundType.STONE, 2.0F, 6.0F));
    public static final WallBlock STONE_BRICK_WALL = register("stone_brick_wall", properties -> new WallBlock(properties), props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final WallBlock MOSSY_STONE_BRICK_WALL = register("mossy_stone_brick_wall", properties -> new WallBlock(properties), props(MapColor.STONE, SoundType.STONE, 1.5F, 6.0F));
    public static final FenceBlock OAK_FENCE = register("oak_fence", properties -> new FenceBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 3.0F));
    public static final FenceBlock SPRUCE_FENCE = register("spruce_fence", properties -> new FenceBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 3.0F));
    public static final TrapDoorBlock SPRUCE_TRAPDOOR = register("spruce_trapdoor", properties -> new TrapDoorBlock(properties), props(MapColor.WOOD, SoundType.WOOD, 3.0F, 3.0F).noOcclusion());
    public static final IronBarsBlock IRON_BARS = register("iron_bars", properties -> new IronBarsBlock(properties), props(MapColor.NONE, SoundType.METAL, 5.0F, 6.0F).noOcclusion());
    public static final ChainBlock IRON_CHAIN = register("iron_chain", properties -> new ChainBlock(properties), props(MapColor.NONE, SoundType.CHAIN, 5.0F, 6.0F).noOcclusion());
    public static final LadderBlock LADDER = register("ladder", properties -> new LadderBlock(properties), props(MapColor.NONE, SoundType.LADDER, 0.4F, 0.4F).noOcclusion());
    public static final LanternBlock LANTERN = register("lantern", properties -> new LanternBlock(properties), props(MapColor.METAL, SoundType.LANTERN, 3.5F, 3.5F).noOcclusion());
    public static final TorchBlock TORCH = register("torch", properties -> new TorchBlock(properties), props(MapColor.NONE, SoundType.WOOD, 0.0F, 0.0F).noCollision());
    public static final WallTorchBlock WALL_TORCH = register("wall_torch", properties -> new WallTorchBlock(properties), props(MapColor.NONE, SoundType.WOOD, 0.0F, 0.0F).noCollision());
    public static final CandleBlock CANDLE = register("candle", properties -> new CandleBlock(properties), props(MapColor.WOOL, SoundType.WOOL, 0.1F, 0.1F).noOcclusion());
    public static final RailBlock RAIL = register("rail", properties -> new RailBlock(properties), props(MapColor.NONE, SoundType.METAL, 0.7F, 0.7F).noCollision());
    public static final ScaffoldingBlock SCAFFOLDING = register("scaffolding", properties -> new ScaffoldingBlock(properties), props(MapColor.SAND, SoundType.SCAFFOLDING, 0.0F, 0.0F).noOcclusion());
    public static final PointedDripstoneBlock POINTED_DRIPSTONE = register("pointed_dripstone", properties -> new PointedDripstoneBlock(properties), props(MapColor.STONE, SoundType.STONE, 1.5F, 3.0F).noOcclusion());
    public static final Block CHEST = register("chest", properties -> new FixedShapeBlock(properties, Block.box(1, 0, 1, 15, 14, 15)), props(MapColor.WOOD, SoundType.WOOD, 2.5F, 2.5F).noOcclusion());
    public static final Block BARREL = register("barrel", Block::new, props(MapColor.WOOD, SoundType.WOOD, 2.5F, 2.5F));
    public static final Block FURNACE = register("furnace", Block::new, props(MapColor.STONE, SoundType.STONE, 3.5F, 3.5F));
    public static final CrafterBlock CRAFTER = register("crafter", properties -> new CrafterBlock(properties), props(MapColor.STONE, SoundType.STONE, 1.5F, 3.5F));
    public static final Block CRAFTING_TABLE = register("crafting_table", CraftingTableBlock::new, props(MapColor.WOOD, SoundType.WOOD, 2.5F, 2.5F));
    public static final Block SMITHING_TABLE = register("smithing_table", SmithingTableBlock::new, props(MapColor.WOOD, SoundType.WOOD, 2.5F, 2.5F));
    public static final Block ANVIL = register("anvil", properties -> new FixedShapeBlock(properties, Shapes.or(Block.box(2, 0, 2, 14, 4, 14), Block.box(4, 4, 3, 12, 10, 13), Block.box(0, 10, 3, 16, 16, 13))), props(MapColor.METAL, SoundType.METAL, 5.0F, 1200.0F).noOcclusion());
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", properties -> new FixedShapeBlock(properties, Shapes.or(Block.box(2, 0, 2, 14, 4, 14), Block.box(4, 4, 3, 12, 10, 13), Block.box(0, 10, 3, 16, 16, 13))), props(MapColor.METAL, SoundType.METAL, 5.0F, 1200.0F).noOcclusion());
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", properties -> new FixedShapeBlock(properties, Shapes.or(Block.box(2, 0, 2, 14, 4, 14), Block.box(4, 4, 3, 12, 10, 13), Block.box(0, 10, 3, 16, 16, 13))), props(MapColor.METAL, SoundType.METAL, 5.0F, 1200.0F).noOcclusion());
    public static final Block CAMPFIRE = register("campfire", properties -> new FixedShapeBlock(properties, Block.box(0, 0, 0, 16, 7, 16)), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 2.0F).noOcclusion());
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", properties -> new FixedShapeBlock(properties, Block.box(0, 0, 0, 16, 7, 16)), props(MapColor.WOOD, SoundType.WOOD, 2.0F, 2.0F).noOcclusion());
    public static final WeatheringCopperBlocks COPPER_BLOCK = copper("copper_block", "copper", Block::new, props(MapColor.METAL, SoundType.COPPER, 3.0F, 6.0F));
    public static final WeatheringCopperBlocks CUT_COPPER = copper("cut_copper", "cut_copper", Block::new, props(MapColor.METAL, SoundType.COPPER, 3.0F, 6.0F));
    public static final WeatheringCopperBlocks CUT_COPPER_SLAB = copper("cut_copper_slab", "cut_copper_slab", SlabBlock::new, props(MapColor.METAL, SoundType.COPPER, 3.0F, 6.0F));
    public static final WeatheringCopperBlocks CUT_COPPER_STAIRS = copper("cut_copper_stairs", "cut_copper_stairs", StairBlock::new, props(MapColor.METAL, SoundType.COPPER, 3.0F, 6.0F));
    public static final WeatheringCopperBlocks COPPER_TRAPDOOR = copper("copper_trapdoor", "copper_trapdoor", TrapDoorBlock::new, props(MapColor.METAL, SoundType.COPPER, 3.0F, 6.0F).noOcclusion());
    public static final WeatheringCopperBlocks LIGHTNING_ROD = copper("lightning_rod", "lightning_rod", properties -> new FixedShapeBlock(properties, Block.box(6, 0, 6, 10, 16, 10)), props(MapColor.METAL, SoundType.COPPER, 3.0F, 6.0F).noOcclusion());
    /**
     * Only green wool is registered here, where Minecraft registers sixteen wool colours.
     */
    public static final ColoredBlocks WOOL = new ColoredBlocks(register("green_wool", Block::new, props(MapColor.COLOR_GREEN, SoundType.WOOL, 0.8F, 0.8F)));

    private Blocks() {
    }

    private static BlockBehaviour.Properties props(MapColor color, SoundType sound, float destroyTime, float explosionResistance) {
        return BlockBehaviour.Properties.of().mapColor(color).sound(sound).strength(destroyTime, explosionResistance);
    }

    static <T extends Block> T register(String name, Function<BlockBehaviour.Properties, T> factory, BlockBehaviour.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.BLOCK, id, factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id))));
    }

    // base: the unaffected block's name; stage: the name after "exposed_" etc.
    private static WeatheringCopperBlocks copper(String base, String stage, Function<BlockBehaviour.Properties, Block> factory,
                                                 BlockBehaviour.Properties properties) {
        // Each set here has three stages, plain, exposed and weathered, each with a waxed twin.
        // Minecraft also has an oxidized stage and its waxed form.
        return new WeatheringCopperBlocks(
                new WeatheringCopperBlocks.Stages(register(base, factory, properties),
                        register("exposed_" + stage, factory, copy(properties)), register("weathered_" + stage, factory, copy(properties))),
                new WeatheringCopperBlocks.Stages(register("waxed_" + base, factory, copy(properties)),
                        register("waxed_exposed_" + stage, factory, copy(properties)), register("waxed_weathered_" + stage, factory, copy(properties))));
    }

    private static BlockBehaviour.Properties copy(BlockBehaviour.Properties properties) {
        return BlockBehaviour.Properties.ofFullCopy(properties);
    }
}
