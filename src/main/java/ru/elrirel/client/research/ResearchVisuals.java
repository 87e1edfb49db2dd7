/*
 * Turns research catalog ids into what the research screens show: item stacks for icons, Russian
 * display names, station and controller ids, and 3x3 recipe grids. Every member is a static helper
 * with no state of its own. Most helpers end in item, which resolves an id through the item
 * registry. Names come from ResearchCatalog where it has an entry, and from the stack's hover name
 * otherwise.
 */
package ru.elrirel.client.research;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import ru.elrirel.research.ResearchCatalog;

final class ResearchVisuals {
    private ResearchVisuals() {
    }

    /**
     * The planks ingredient (plain or tag form) stands for any planks, so it is shown as oak
     * planks; every other id goes straight through Identifier.parse, which gives ids with no
     * namespace the minecraft namespace.
     */
    static ItemStack item(String id) {
        if (id.equals("planks") || id.equals("#minecraft:planks")) id = "minecraft:oak_planks";
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
    }

    // Smithing recipe ids are the result id with a "_smithing" suffix.
    static ItemStack result(String recipe) {
        // The suffix "_smithing" is 9 characters long, so for example "x_smithing" becomes "x"; an
        // id without the suffix is used unchanged.
        return item(recipe.endsWith("_smithing") ? recipe.substring(0, recipe.length() - 9) : recipe);
    }

    static String name(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only items in the elrirel namespace get catalog names: "forge" is named directly, other
        // paths are matched against the workshop blocks' ids, and an unmatched path falls back to
        // the hover name.
        if (id.getNamespace().equals("elrirel")) {
            if (id.getPath().equals("forge")) return "Кузница";
            return ResearchCatalog.BLOCKS.stream().filter(b -> b.id().equals(id.getPath())).findFirst()
                    .map(ResearchCatalog.WorkshopBlock::name).orElse(stack.getHoverName().getString());
        }
        return stack.getHoverName().getString();
    }

    static String resourceName(String id) {
        // "coal" and planks accept more than one item, so they get group labels instead of the
        // name of the single item that item() would pick.
        return switch (id) {
            case "coal" -> "Уголь / древесный уголь";
            case "planks", "#minecraft:planks" -> "Любые доски";
            default -> name(item(id));
        };
    }

    static String station(String kind) {
        // Any kind other than "research" counts as the forge, here and in controller.
        return kind.equals("research") ? "Стол исследователя" : "Кузница";
    }

    static String controller(String kind) {
        return "elrirel:" + (kind.equals("research") ? "research_table" : "forge");
    }

    static String module(String id) {
        return switch (id) {
            // Only these three modules are vanilla blocks; every other module id gets the elrirel
            // namespace.
            case "chest", "furnace", "anvil" -> "minecraft:" + id;
            default -> "elrirel:" + id;
        };
    }

    static String shortName(ResearchCatalog.Skill skill) {
        // Short labels for the skill tree; a skill id not listed falls back to the catalog's full
        // name.
        return switch (skill.id()) {
            case "basics.metallurgy" -> "Основы металла";
            case "smithing.copper" -> "Медное снаряжение";
            case "smithing.iron_tools" -> "Железные инструменты";
            case "smithing.iron_armor" -> "Железная броня";
            case "smithing.gold" -> "Золото";
            case "smithing.diamond_tools" -> "Алмазные инструменты";
            case "smithing.diamond_armor" -> "Алмазная броня";
            case "smithing.netherite" -> "Незерит";
            case "smithing.netherite_tools" -> "Незеритовые инструменты";
            case "smithing.netherite_armor" -> "Незеритовая броня";
            case "smithing.utility" -> "Для хозяйства";
            case "smithing.workshop_2" -> "Расширенное оснащение";
            case "smithing.workshop_3" -> "Высокотемп. оснащение";
            default -> skill.name();
        };
    }

    /**
     * The depth is the longest chain of requirements below a skill, found by recursing through
     * each required id: a skill with no requirements has depth 0, and one that requires two skills
     * of depth 0 and 2 has depth 3.
     */
    static int depth(int index) {
        return ResearchCatalog.SKILLS.get(index).requires().stream()
                .mapToInt(id -> depth(ResearchCatalog.SKILLS.indexOf(ResearchCatalog.skill(id))) + 1)
                .max().orElse(0);
    }

    /**
     * Catalog blocks give a grid with no shape: each unit of an ingredient takes one slot, in the
     * map's iteration order. For example, 3 of A and 2 of B give A,A,A,B,B and then four empty
     * slots.
     */
    static List<String> recipe(String id) {
        Optional<ResearchCatalog.WorkshopBlock> custom = ResearchCatalog.BLOCKS.stream()
                .filter(b -> ("elrirel:" + b.id()).equals(id)).findFirst();
        if (custom.isPresent()) {
            ArrayList<String> slots = new ArrayList<>();
            custom.get().ingredients().forEach((resource, amount) -> {
                for (int i = 0; i < amount; i++) slots.add(resource);
            });
            // Pad to a full 3x3 grid.
            while (slots.size() < 9) slots.add("");
            return List.copyOf(slots);
        }
        // The vanilla modules use their fixed shapes, listed row by row. An empty string is an
        // empty slot, and any other id gives an empty list.
        return switch (id) {
            case "minecraft:chest" -> List.of(
                    "planks", "planks", "planks",
                    "planks", "", "planks",
                    "planks", "planks", "planks");
            case "minecraft:furnace" -> List.of(
                    "cobblestone", "cobblestone", "cobblestone",
                    "cobblestone", "", "cobblestone",
                    "cobblestone", "cobblestone", "cobblestone");
            case "minecraft:anvil" -> List.of(
                    "iron_block", "iron_block", "iron_block",
                    "", "iron_ingot", "",
                    "iron_ingot", "iron_ingot", "iron_ingot");
            default -> List.of();
        };
    }
}
