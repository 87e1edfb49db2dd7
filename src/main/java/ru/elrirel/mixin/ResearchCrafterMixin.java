/*
 * Hooks the result of CrafterBlock.getPotentialResults and replaces a matched recipe with an empty
 * Optional whenever ResearchCatalog.forRecipe finds an entry for that recipe's identifier string.
 */
package ru.elrirel.mixin;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.CrafterBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.elrirel.research.ResearchCatalog;

@Mixin(CrafterBlock.class)
abstract class ResearchCrafterMixin {
    // Crafters cannot produce any recipe that is gated behind research.
    @Inject(method = "getPotentialResults", at = @At("RETURN"), cancellable = true)
    private static void elrirel$research(
        ServerLevel level,
        CraftingInput input,
        CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> callback
    ) {
        // An empty lookup stays empty, and a found recipe is kept only when forRecipe returns null
        // for it. No player is involved, so unlike hand crafting there is no learned-recipe
        // exception.
        if (callback.getReturnValue()
            .filter(recipe -> ResearchCatalog.forRecipe(recipe.id().identifier().toString()) != null)
            .isPresent()) {
            callback.setReturnValue(Optional.empty());
        }
    }
}
