// Stand-in for Minecraft's ResultContainer: the one result slot of a crafting menu, with the recipe used.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ResultContainer implements Container, RecipeCraftingHolder {
    private ItemStack result = ItemStack.EMPTY;
    private RecipeHolder<?> recipeUsed;

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return result.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == 0 ? result : ItemStack.EMPTY;
    }

    // Taking from a result takes all of it.
    @Override
    public ItemStack removeItem(int slot, int count) {
        return removeItemNoUpdate(slot);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot != 0) return ItemStack.EMPTY;
        ItemStack taken = result;
        result = ItemStack.EMPTY;
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) result = stack;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        result = ItemStack.EMPTY;
    }

    @Override
    public void setRecipeUsed(RecipeHolder<?> recipe) {
        recipeUsed = recipe;
    }

    @Override
    public RecipeHolder<?> getRecipeUsed() {
        return recipeUsed;
    }
}
