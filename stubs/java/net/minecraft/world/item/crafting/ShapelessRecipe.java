// Stand-in for Minecraft's ShapelessRecipe: a set of ingredients in any arrangement.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(List<Ingredient> ingredients, ItemStack result) {
        this.ingredients = List.copyOf(ingredients);
        this.result = result.copy();
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack stack : input.items()) if (!stack.isEmpty()) stacks.add(stack);
        return assign(stacks, 0, new boolean[ingredients.size()]);
    }

    // Each stack needs its own ingredient; tries the assignments in turn.
    private boolean assign(List<ItemStack> stacks, int index, boolean[] used) {
        if (index == stacks.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (used[i] || !ingredients.get(i).test(stacks.get(index))) continue;
            used[i] = true;
            if (assign(stacks, index + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }
}
