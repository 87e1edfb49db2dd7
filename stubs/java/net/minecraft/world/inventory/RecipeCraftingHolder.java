// Stand-in for Minecraft's RecipeCraftingHolder: a container that remembers the recipe that made its result.
package net.minecraft.world.inventory;

import net.minecraft.world.item.crafting.RecipeHolder;

public interface RecipeCraftingHolder {
    void setRecipeUsed(RecipeHolder<?> recipe);

    RecipeHolder<?> getRecipeUsed();
}
