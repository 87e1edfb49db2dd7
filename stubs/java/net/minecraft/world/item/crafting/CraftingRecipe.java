// Stand-in for Minecraft's CraftingRecipe: a recipe of the crafting grid.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }

    // What stays in the grid after crafting (nothing here: every ingredient is used up).
    default List<ItemStack> getRemainingItems(CraftingInput input) {
        List<ItemStack> remaining = new ArrayList<>(input.size());
        for (int i = 0; i < input.size(); i++) remaining.add(ItemStack.EMPTY);
        return remaining;
    }
}
