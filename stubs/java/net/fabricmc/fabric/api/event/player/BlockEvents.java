// Stand-in for Fabric API's BlockEvents: a player using a block, with or without an item in hand.
// A listener returns null to pass; the first non-null result is the outcome and stops the block's own use.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class BlockEvents {
    private BlockEvents() {
    }

    public static final Event<UseWithoutItem> USE_WITHOUT_ITEM = new Event<>(listeners -> (state, level, pos, player, hit) -> {
        for (UseWithoutItem listener : listeners) {
            InteractionResult result = listener.useWithoutItem(state, level, pos, player, hit);
            if (result != null) return result;
        }
        return null;
    });
    public static final Event<UseItemOn> USE_ITEM_ON = new Event<>(listeners -> (stack, state, level, pos, player, hand, hit) -> {
        for (UseItemOn listener : listeners) {
            InteractionResult result = listener.useItemOn(stack, state, level, pos, player, hand, hit);
            if (result != null) return result;
        }
        return null;
    });

    @FunctionalInterface
    public interface UseWithoutItem {
        InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit);
    }

    @FunctionalInterface
    public interface UseItemOn {
        InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                    InteractionHand hand, BlockHitResult hit);
    }
}
