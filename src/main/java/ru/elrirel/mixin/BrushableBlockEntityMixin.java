/*
 * Stops players brushing suspicious blocks inside protected territory. The check is made at the
 * head of BrushableBlockEntity.brush, using TerritoryProtection.check with the brushing player,
 * the level and the position of the block entity being brushed. A refusal makes brush return false
 * without running its body.
 */
package ru.elrirel.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.elrirel.territory.TerritoryProtection;

@Mixin(BrushableBlockEntity.class)
abstract class BrushableBlockEntityMixin extends BlockEntity {
    /**
     * Needed only so the mixin can extend BlockEntity and compile; extending it is what lets the
     * handler call getBlockPos on the brushed block.
     */
    protected BrushableBlockEntityMixin(BlockEntityType<?> type, BlockPos position, BlockState state) {
        super(type, position, state);
    }

    @Inject(method = "brush", at = @At("HEAD"), cancellable = true)
    private void elrirel$protectBrushing(
        long tick,
        ServerLevel level,
        LivingEntity user,
        Direction direction,
        ItemStack stack,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Non-player users are never blocked. For players, the position tested is the brushed
        // block's own position, not the player's.
        if (user instanceof Player player && !TerritoryProtection.check(player, level, getBlockPos())) {
            // Setting the return value cancels the vanilla body, so no brushing progress is
            // applied.
            callback.setReturnValue(false);
        }
    }
}
