/*
 * Refuses clicks on any slot backed by a RecipeCraftingHolder, such as a crafting result slot,
 * when ResearchService does not allow the player the recipe recorded there. The whole menu is then
 * resynced and the click is cancelled.
 */
package ru.elrirel.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.RecipeCraftingHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.elrirel.research.ResearchService;

@Mixin(AbstractContainerMenu.class)
abstract class ResearchPickupMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void elrirel$research(int index, int button, ContainerInput input, Player player, CallbackInfo callback) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // Negative or out-of-range indices, such as clicks outside the window, are passed to
        // vanilla untouched, as are slots whose container records no recipe and allowed recipes.
        if (index < 0
            || index >= menu.slots.size()
            || !(menu.getSlot(index).container instanceof RecipeCraftingHolder recipes)
            || ResearchService.allowed(player, recipes.getRecipeUsed())) {
            return;
        }

        // The client may already have applied the click locally, so a full resync restores its
        // view before the click is dropped.
        menu.sendAllDataToRemote();
        callback.cancel();
    }
}
