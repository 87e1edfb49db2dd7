// Stand-in for Minecraft's ShapedRecipe: a pattern of ingredients (empty cells stay empty), also mirrored.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, List<Optional<Ingredient>> ingredients, ItemStack result) {
        if (ingredients.size() != width * height) throw new IllegalArgumentException("Pattern size mismatch");
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.result = result.copy();
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> ingredient = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack stack = input.getItem(x, y);
                if (ingredient.isEmpty() ? !stack.isEmpty() : !ingredient.get().test(stack)) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

    public ItemStack result() {
        return result.copy();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
