// Stand-in for Minecraft's Recipe: matches an input and makes a result from it.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    // The result for this input (a new stack).
    ItemStack assemble(T input);

    RecipeType<? extends Recipe<T>> getType();
}
