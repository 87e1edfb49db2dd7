// Stand-in for Minecraft's SmithingMenu: template, base and addition make a result by a smithing recipe.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.block.state.BlockState;

public class SmithingMenu extends ItemCombinerMenu {
    public static final int TEMPLATE_SLOT = 0;
    public static final int BASE_SLOT = 1;
    public static final int ADDITIONAL_SLOT = 2;
    public static final int RESULT_SLOT = 3;
    private static final Identifier SMITHING_TABLE = Identifier.withDefaultNamespace("smithing_table");

    public SmithingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public SmithingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.SMITHING, containerId, inventory, access, ItemCombinerMenuSlotDefinition.create()
                .withSlot(TEMPLATE_SLOT, 8, 48, stack -> accepts(inventory.player, TEMPLATE_SLOT, stack))
                .withSlot(BASE_SLOT, 26, 48, stack -> accepts(inventory.player, BASE_SLOT, stack))
                .withSlot(ADDITIONAL_SLOT, 44, 48, stack -> accepts(inventory.player, ADDITIONAL_SLOT, stack))
                .withResultSlot(RESULT_SLOT, 98, 48)
                .build());
    }

    // Whether some smithing recipe takes the stack in that slot (anything goes where the recipes are unknown).
    private static boolean accepts(Player player, int slot, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel level)) return true;
        for (RecipeHolder<?> holder : level.recipeAccess().getRecipes()) {
            if (!(holder.value() instanceof SmithingRecipe recipe)) continue;
            boolean taken = switch (slot) {
                case TEMPLATE_SLOT -> recipe.isTemplateIngredient(stack);
                case BASE_SLOT -> recipe.isBaseIngredient(stack);
                default -> recipe.isAdditionIngredient(stack);
            };
            if (taken) return true;
        }
        return false;
    }

    private SmithingRecipeInput createRecipeInput() {
        return new SmithingRecipeInput(inputSlots.getItem(TEMPLATE_SLOT), inputSlots.getItem(BASE_SLOT),
                inputSlots.getItem(ADDITIONAL_SLOT));
    }

    @Override
    public void createResult() {
        SmithingRecipeInput input = createRecipeInput();
        Optional<RecipeHolder<SmithingRecipe>> recipe = player.level() instanceof ServerLevel level
                ? level.recipeAccess().getRecipeFor(RecipeType.SMITHING, input, level) : Optional.empty();
        if (recipe.isPresent()) {
            resultSlots.setRecipeUsed(recipe.get());
            resultSlots.setItem(0, recipe.get().value().assemble(input));
        } else {
            resultSlots.setRecipeUsed(null);
            resultSlots.setItem(0, ItemStack.EMPTY);
        }
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return hasStack;
    }

    // Taking the result uses up one of each input.
    @Override
    protected void onTake(Player player, ItemStack stack) {
        // Taking the result here only shrinks the inputs. Minecraft's smithing menu also runs the
        // item's crafted-by handling, unlocks the recipe used and plays the smithing table sound.
        for (int slot = TEMPLATE_SLOT; slot <= ADDITIONAL_SLOT; slot++) {
            ItemStack input = inputSlots.getItem(slot);
            if (!input.isEmpty()) inputSlots.removeItem(slot, 1);
        }
    }

    @Override
    protected boolean isValidBlock(BlockState state) {
        return SMITHING_TABLE.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }
}
