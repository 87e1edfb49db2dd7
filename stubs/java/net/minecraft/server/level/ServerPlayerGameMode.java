// Stand-in for Minecraft's ServerPlayerGameMode: a player using a block (with the held item) or breaking one.
// Use: the mods' BlockEvents first (a non-null result decides), then the block's own use, then the item's use
// on the block (a BlockItem places its block). Break: PlayerBlockBreakEvents.BEFORE may cancel it.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.BlockEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        InteractionResult result = stack.isEmpty() ? null
                : BlockEvents.USE_ITEM_ON.invoker().useItemOn(stack, state, level, pos, player, hand, hit);
        if (result == null) result = BlockEvents.USE_WITHOUT_ITEM.invoker().useWithoutItem(state, level, pos, player, hit);
        if (result != null) return result;
        if (!player.isShiftKeyDown() || stack.isEmpty()) {
            result = state.useWithoutItem(level, player, hit);
            if (result.consumesAction()) return result;
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, level.getBlockEntity(pos)))
            return false;
        // Drops regardless of the held tool, unlike Minecraft, which gives drops only when the
        // tool is correct for the block.
        return level.destroyBlock(pos, !player.isCreative(), player);
    }
}
