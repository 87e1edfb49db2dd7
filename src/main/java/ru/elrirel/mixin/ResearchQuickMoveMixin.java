/*
 * Blocks shift-click transfers out of recipe-holding slots, such as a result slot, in crafting,
 * player-inventory and item-combiner menus. A transfer is refused when ResearchService does not
 * allow the recipe recorded in that slot's container.
 */
package ru.elrirel.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.RecipeCraftingHolder;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.elrirel.research.ResearchService;

/**
 * The handler is applied to the quickMoveStack of each listed class separately.
 */
@Mixin({
    CraftingMenu.class,
    InventoryMenu.class,
    ItemCombinerMenu.class
})
abstract class ResearchQuickMoveMixin {
    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void elrirel$research(Player player, int index, CallbackInfoReturnable<ItemStack> callback) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // The index must be in range, the slot's container must be a RecipeCraftingHolder, and
        // that recipe must be refused; any other case runs vanilla's transfer.
        if (index >= 0
            && index < menu.slots.size()
            && menu.getSlot(index).container instanceof RecipeCraftingHolder recipes
            && !ResearchService.allowed(player, recipes.getRecipeUsed())) {
            // Returning an empty stack at HEAD reports that nothing was moved and skips the
            // transfer.
            callback.setReturnValue(ItemStack.EMPTY);
        }
    }
}
