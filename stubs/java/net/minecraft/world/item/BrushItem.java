// Stand-in for Minecraft's BrushItem: used on a suspicious block it brushes it, one stroke per use
// (BrushableBlockEntity counts a stroke at most once per 10 ticks; ten uncover what it holds).
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;

public class BrushItem extends Item {
    public BrushItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(level.getBlockEntity(context.getClickedPos()) instanceof BrushableBlockEntity brushable)) return InteractionResult.PASS;
        // Unlike Minecraft: brushes at once, brush takes no damage.
        brushable.brush(level.getGameTime(), level, context.getPlayer(), context.getClickedFace(), context.getItemInHand());
        return InteractionResult.CONSUME;
    }
}
