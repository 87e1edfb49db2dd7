/*
 * Registers each workshop block listed in ResearchCatalog.BLOCKS, together with a matching block
 * item, under the "elrirel" namespace, and keeps them by catalogue id in catalogue order.
 * initialize() must run before block() or controller() can find anything. Ids "vise",
 * "research_table", "metallograph", "drafting_board" and "archive" get their own block classes
 * without occlusion; every other id becomes a plain Block.
 */
package ru.elrirel.research;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ResearchBlocks {
    private static final Map<String, Block> BLOCKS = new LinkedHashMap<>();

    public static void initialize() {
        for (ResearchCatalog.WorkshopBlock definition : ResearchCatalog.BLOCKS) {
            Identifier id = Identifier.fromNamespaceAndPath("elrirel", definition.id());
            BlockBehaviour.Properties properties = BlockBehaviour.Properties.of()
                .setId(ResourceKey.create(Registries.BLOCK, id)).strength(2.5F).sound(SoundType.WOOD);
            // The id picks the class: "vise" gives ViseBlock, "research_table" gives
            // ResearchTableBlock, and the three module ids give WorkshopModuleBlock. Only these
            // five skip occlusion, and all share strength 2.5 and wood sound.
            Block block = Registry.register(BuiltInRegistries.BLOCK, id, definition.id().equals("vise") ? new ViseBlock(properties.noOcclusion())
                : definition.id().equals("research_table") ? new ResearchTableBlock(properties.noOcclusion())
                : Set.of("metallograph", "drafting_board", "archive").contains(definition.id())
                    ? new WorkshopModuleBlock(properties.noOcclusion()) : new Block(properties));
            Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block,
                new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).useBlockDescriptionPrefix()));
            BLOCKS.put(definition.id(), block);
        }
    }

    /**
     * Fails with a NullPointerException whose message is the name for an unknown id or before
     * initialize().
     */
    public static Block block(String name) {
        return Objects.requireNonNull(BLOCKS.get(name), name);
    }

    /**
     * Compares instances; any other block, or any block before initialize(), yields the empty
     * string.
     */
    public static String controller(Block block) {
        if (block == BLOCKS.get("research_table")) return "research";
        if (block == BLOCKS.get("forge")) return "forge";
        return "";
    }
}
