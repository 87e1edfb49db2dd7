// Stand-in for Fabric API's PlayerBlockBreakEvents: BEFORE runs when a player is about to break a block;
// the block stays unless every listener allows it (the first refusal stops the break).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {
    }

    public static final Event<Before> BEFORE = new Event<>(listeners -> (level, player, pos, state, blockEntity) -> {
        for (Before listener : listeners) if (!listener.beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
        return true;
    });

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
