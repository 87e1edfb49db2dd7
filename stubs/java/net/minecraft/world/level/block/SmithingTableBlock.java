// Stand-in for Minecraft's SmithingTableBlock: using it opens the smithing menu bound to its position.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class SmithingTableBlock extends CraftingTableBlock {
    public SmithingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MenuProvider getMenuProvider(Level level, BlockPos pos) {
        // The title is a fixed literal here, while Minecraft uses a translatable title that
        // follows the player's language.
        return new SimpleMenuProvider((id, inventory, ignored) ->
                new SmithingMenu(id, inventory, ContainerLevelAccess.create(level, pos)), Component.literal("Кузнечный стол"));
    }
}
