// Stand-in for Minecraft's BlockTags: block tags, filled from vanilla block ids by name rules and lists.
package net.minecraft.tags;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Tags are filled by rules on minecraft block ids instead of data-pack tag files. Blocks of other
 * namespaces are therefore never members, and a data pack cannot add or remove any.
 */
public final class BlockTags {
    public static final TagKey<Block> LOGS = create("logs", path -> path.endsWith("_log") || path.endsWith("_wood")
            || path.endsWith("_hyphae") || path.matches("(stripped_)?(crimson|warped)_stem"));
    public static final TagKey<Block> LEAVES = create("leaves", path -> path.endsWith("_leaves"));
    public static final TagKey<Block> DIRT = create("dirt", Set.of("dirt", "coarse_dirt", "rooted_dirt", "grass_block",
            "podzol", "mycelium", "mud", "muddy_mangrove_roots", "moss_block", "pale_moss_block")::contains);
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld",
            Set.of("stone", "granite", "diorite", "andesite", "tuff", "deepslate")::contains);
    public static final TagKey<Block> FLOWERS = create("flowers", Set.of("dandelion", "poppy", "blue_orchid", "allium",
            "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower",
            "lily_of_the_valley", "wither_rose", "torchflower", "open_eyeblossom", "closed_eyeblossom", "sunflower",
            "lilac", "rose_bush", "peony", "pitcher_plant", "flowering_azalea", "flowering_azalea_leaves",
            "mangrove_propagule", "cherry_leaves", "pink_petals", "wildflowers", "chorus_flower", "spore_blossom")::contains);

    private BlockTags() {
    }

    /** A vanilla tag whose members are the minecraft: ids whose path the rule accepts. */
    private static TagKey<Block> create(String name, Predicate<String> paths) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name))
                .addMatching(id -> id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && paths.test(id.getPath()));
    }
}
