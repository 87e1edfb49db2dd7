package ru.elrirel.expedition;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Item stacks of an expedition's rewards, as given to the player and shown in the terminal. */
public final class ExpeditionRewards {
    private ExpeditionRewards() {}

    public static List<ItemStack> stacks(ExpeditionCatalog.Quest quest) {
        // Builds fresh stacks on each call, so callers may change them.
        return quest.rewards().stream().map(ExpeditionRewards::stack).toList();
    }

    private static ItemStack stack(ExpeditionCatalog.Reward reward) {
        // Item names are paths in the default namespace: "iron_ingot" means minecraft:iron_ingot.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(reward.item())),
                reward.count());
        // An empty name keeps the item's own name.
        if (!reward.name().isEmpty()) stack.set(DataComponents.CUSTOM_NAME, Component.literal(reward.name()));
        return stack;
    }
}
