/*
 * Keeps research-gated recipes out of a player's recipe book. Recipes passed to
 * ServerRecipeBook.addRecipes are filtered first. Before the initial book is sent, every known
 * recipe for which ResearchService.learnedRecipe is false is removed.
 */
package ru.elrirel.mixin;

import java.util.Collection;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.elrirel.research.ResearchCatalog;
import ru.elrirel.research.ResearchService;

@Mixin(ServerRecipeBook.class)
abstract class ResearchRecipeBookMixin {
    // Research recipes are only unlocked once the player has learned them.
    @ModifyVariable(method = "addRecipes", at = @At("HEAD"), argsOnly = true)
    private Collection<RecipeHolder<?>> elrirel$filterDiscoveries(
        Collection<RecipeHolder<?>> recipes,
        Collection<RecipeHolder<?>> original,
        ServerPlayer player
    ) {
        // A recipe passes if the catalog has no entry for it, or if the player is eligible and has
        // learned it. The filtered list replaces the method's recipes argument.
        return recipes.stream()
            .filter(recipe -> ResearchCatalog.forRecipe(recipe.id().identifier().toString()) == null
                || ResearchService.eligible(player)
                && ResearchService.learnedRecipe(player, recipe.id()))
            .toList();
    }

    @Inject(method = "sendInitialRecipeBook", at = @At("HEAD"))
    private void elrirel$filterSavedBook(ServerPlayer player, CallbackInfo callback) {
        ServerRecipeBook book = (ServerRecipeBook) (Object) this;
        for (ResourceKey<Recipe<?>> recipe : book.pack().known()) {
            // Running at HEAD means the pruned book is what gets sent. Unlike addRecipes, this
            // check consults only learnedRecipe, not the catalog or eligibility.
            if (!ResearchService.learnedRecipe(player, recipe)) {
                book.remove(recipe);
            }
        }
    }
}
