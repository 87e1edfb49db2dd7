// Stand-in for Minecraft's CraftingTableBlock: using it opens the 3x3 crafting menu bound to its position.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Opens the crafting menu bound to its position on use, titled with a fixed literal instead of
 * Minecraft's translatable name, and awards no statistic.
 */
public class CraftingTableBlock extends Block {
    public CraftingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer user) user.openMenu(getMenuProvider(level, pos));
        return InteractionResult.SUCCESS;
    }

    protected MenuProvider getMenuProvider(Level level, BlockPos pos) {
        return new SimpleMenuProvider((id, inventory, ignored) ->
                new CraftingMenu(id, inventory, ContainerLevelAccess.create(level, pos)), Component.literal("Верстак"));
    }
}
