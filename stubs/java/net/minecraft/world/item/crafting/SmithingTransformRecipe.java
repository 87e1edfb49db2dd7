// Stand-in for Minecraft's SmithingTransformRecipe: turns the base into the result item, keeping the
// base's components (enchantments, name, damage).
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SmithingTransformRecipe implements SmithingRecipe {
    private final Optional<Ingredient> template;
    private final Ingredient base;
    private final Optional<Ingredient> addition;
    private final ItemStack result;

    public SmithingTransformRecipe(Optional<Ingredient> template, Ingredient base, Optional<Ingredient> addition, ItemStack result) {
        this.template = template;
        this.base = base;
        this.addition = addition;
        this.result = result.copy();
    }

    @Override
    public boolean matches(SmithingRecipeInput input, Level level) {
        return slotMatches(template, input.template()) && base.test(input.base()) && slotMatches(addition, input.addition());
    }

    private static boolean slotMatches(Optional<Ingredient> ingredient, ItemStack stack) {
        return ingredient.map(value -> value.test(stack)).orElse(stack.isEmpty());
    }

    @Override
    public boolean isTemplateIngredient(ItemStack stack) {
        return template.map(value -> value.test(stack)).orElse(false);
    }

    @Override
    public boolean isBaseIngredient(ItemStack stack) {
        return base.test(stack);
    }

    @Override
    public boolean isAdditionIngredient(ItemStack stack) {
        return addition.map(value -> value.test(stack)).orElse(false);
    }

    /**
     * Here the base's components are set over the result's own, so the base wins where both set
     * one. Minecraft copies the base to the result item, then applies the result's components over
     * it.
     */
    @Override
    public ItemStack assemble(SmithingRecipeInput input) {
        ItemStack made = result.copy();
        DataComponentMap kept = input.base().getComponentsPatch();
        for (DataComponentType<?> type : kept.keySet()) copy(type, kept, made);
        return made;
    }

    private static <T> void copy(DataComponentType<T> type, DataComponentMap from, ItemStack to) {
        to.set(type, from.get(type));
    }
}
