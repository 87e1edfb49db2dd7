// Stand-in for Minecraft's ScaffoldingBlockItem: clicking scaffolding with scaffolding extends it upwards
// (or sideways when clicking its top) to the first free place.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.state.BlockState;

public class ScaffoldingBlockItem extends BlockItem {
    public ScaffoldingBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        if (!level.getBlockState(clicked).is(getBlock())) {
            // A free place: allowed while a supporting scaffolding is in reach.
            return ScaffoldingBlock.getDistance(level, clicked) == ScaffoldingBlock.STABILITY_MAX_DISTANCE ? null : context;
        }
        Direction direction;
        if (context.isSecondaryUseActive()) {
            direction = context.isInside() ? context.getClickedFace().getOpposite() : context.getClickedFace();
        } else {
            direction = context.getClickedFace() == Direction.UP ? context.getHorizontalDirection() : Direction.UP;
        }
        BlockPos cursor = clicked;
        int sideways = 0;
        while (sideways < ScaffoldingBlock.STABILITY_MAX_DISTANCE) {
            cursor = cursor.offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
            // Leaving the world gives null with no message here, while Minecraft's item also tells
            // a server player who tries to build above the height limit that the limit is reached.
            if (!level.isInWorldBounds(cursor)) return null;
            BlockState state = level.getBlockState(cursor);
            if (!state.is(getBlock())) {
                return state.canBeReplaced() ? BlockPlaceContext.at(context, cursor, direction) : null;
            }
            if (direction.getAxis().isHorizontal()) sideways++;
        }
        return null;
    }

    @Override
    protected boolean mustSurvive() {
        return false;
    }
}
