// Stand-in for Minecraft's SmithingRecipe: a recipe of the smithing table.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface SmithingRecipe extends Recipe<SmithingRecipeInput> {
    @Override
    default RecipeType<SmithingRecipe> getType() {
        return RecipeType.SMITHING;
    }

    // What each smithing slot accepts for this recipe.
    boolean isTemplateIngredient(ItemStack stack);

    boolean isBaseIngredient(ItemStack stack);

    boolean isAdditionIngredient(ItemStack stack);
}
