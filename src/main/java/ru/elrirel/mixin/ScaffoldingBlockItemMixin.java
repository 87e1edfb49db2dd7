/*
 * After the game works out where a scaffolding placement will actually land, CaveConstruction
 * compares the player's original context with that resolved one. If it refuses,
 * TerritoryProtection checks the resolved position and the placement context is replaced with
 * null.
 */
package ru.elrirel.mixin;

import net.minecraft.world.item.ScaffoldingBlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.elrirel.territory.CaveConstruction;
import ru.elrirel.territory.TerritoryProtection;

@Mixin(ScaffoldingBlockItem.class)
abstract class ScaffoldingBlockItemMixin {
    @Inject(method = "updatePlacementContext", at = @At("RETURN"), cancellable = true)
    private void elrirel$protectExtension(BlockPlaceContext original, CallbackInfoReturnable<BlockPlaceContext> callback) {
        // Because this runs at RETURN, the context being checked may point at a different position
        // from the clicked one.
        BlockPlaceContext resolved = callback.getReturnValue();
        if (!CaveConstruction.allowScaffoldingContext(original, resolved)) {
            // The check's result is not used here. The return value is set to null whether or not
            // the check passes.
            TerritoryProtection.check(original.getPlayer(), original.getLevel(), resolved.getClickedPos());
            callback.setReturnValue(null);
        }
    }
}
