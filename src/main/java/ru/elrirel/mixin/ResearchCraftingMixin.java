/*
 * Gates the crafting-grid result behind research. On each grid change, before vanilla fills the
 * result slot, the recipe matching the grid is looked up and ResearchService.allowed decides
 * whether this player may use it. On refusal the result container's item and recorded recipe are
 * cleared, the client is sent an empty result slot, and vanilla's update is cancelled.
 */
package ru.elrirel.mixin;

import java.util.Optional;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.elrirel.research.ResearchService;

@Mixin(CraftingMenu.class)
abstract class ResearchCraftingMixin {
    @Inject(method = "slotChangedCraftingGrid", at = @At("HEAD"), cancellable = true)
    private static void elrirel$research(
        AbstractContainerMenu menu,
        ServerLevel level,
        Player player,
        CraftingContainer input,
        ResultContainer result,
        RecipeHolder<CraftingRecipe> hint,
        CallbackInfo callback
    ) {
        // The lookup searches the grid itself rather than trusting the hint argument. When nothing
        // matches, allowed receives null.
        Optional<RecipeHolder<CraftingRecipe>> recipe = level.recipeAccess()
            .getRecipeFor(RecipeType.CRAFTING, input.asCraftInput(), level);
        if (!ResearchService.allowed(player, recipe.orElse(null))) {
            // Clear the result slot on both sides so the client shows nothing.
            result.setRecipeUsed(null);
            // Slot 0 is the result slot, both in the result container and in the menu.
            result.setItem(0, ItemStack.EMPTY);
            // Recording EMPTY as the client's copy keeps the menu's later sync consistent with the
            // cleared slot.
            menu.setRemoteSlot(0, ItemStack.EMPTY);
            ((ServerPlayer) player).connection.send(new ClientboundContainerSetSlotPacket(
                menu.containerId, menu.incrementStateId(), 0, ItemStack.EMPTY
            ));
            callback.cancel();
        }
    }
}
