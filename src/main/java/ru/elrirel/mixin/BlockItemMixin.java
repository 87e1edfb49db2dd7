/*
 * Stops players placing blocks with block items where the territory rules forbid it. Before either
 * BlockItem.canPlace or BlockItem.placeBlock runs, TerritoryProtection.allowPlacement is asked
 * about the placement context and the block state to be placed, and a refusal makes that method
 * return false.
 */
package ru.elrirel.mixin;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.elrirel.territory.TerritoryProtection;

@Mixin(BlockItem.class)
abstract class BlockItemMixin {
    @Inject(method = {"canPlace", "placeBlock"}, at = @At("HEAD"), cancellable = true)
    private void elrirel$protectPlacement(
        BlockPlaceContext context,
        BlockState state,
        CallbackInfoReturnable<Boolean> callback
    ) {
        if (!TerritoryProtection.allowPlacement(context, state)) {
            // Setting a return value at HEAD cancels the vanilla body, so neither the placement
            // check nor the placement itself runs.
            callback.setReturnValue(false);
        }
    }
}
