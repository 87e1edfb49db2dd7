/*
 * Spares blocks on railway-protected ground from explosions. After
 * ServerExplosion.calculateExplodedPositions returns, its list is copied, positions that pass
 * TerritoryProtection.railwayProtected are removed, and the filtered copy is returned instead.
 */
package ru.elrirel.mixin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.elrirel.land.Plot;
import ru.elrirel.territory.TerritoryProtection;

@Mixin(ServerExplosion.class)
public abstract class RailwayExplosionMixin {
    /**
     * The level the explosion is in, shadowed from ServerExplosion so it can be passed to the
     * protection check.
     */
    @Shadow @Final private ServerLevel level;

    @Inject(method = "calculateExplodedPositions", at = @At("RETURN"), cancellable = true)
    private void railwayBlocks(CallbackInfoReturnable<List<BlockPos>> result) {
        // The result is copied before filtering because removeIf needs a list that supports
        // removal.
        ArrayList<BlockPos> positions = new ArrayList<>(result.getReturnValue());
        // The protection check is evaluated once per plot and reused for its other blocks.
        HashMap<Plot, Boolean> reserved = new HashMap<>();
        // The cached answer comes from whichever block of a plot is tested first, so this relies
        // on railwayProtected giving one result per plot. For example, ten blocks in one plot
        // trigger one check, and all ten are removed if it returns true.
        positions.removeIf(pos -> reserved
            .computeIfAbsent(Plot.containing(pos.getX(), pos.getZ()),
                plot -> TerritoryProtection.railwayProtected(level, pos)));
        result.setReturnValue(positions);
    }
}
