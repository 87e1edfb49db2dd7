// Stand-in for Minecraft's ItemTags: item tags, filled from vanilla item ids by name rules.
package net.minecraft.tags;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> PLANKS = create("planks", path -> path.endsWith("_planks"));

    private ItemTags() {
    }

    private static TagKey<Item> create(String name, Predicate<String> paths) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name))
                .addMatching(id -> id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && paths.test(id.getPath()));
    }
}
