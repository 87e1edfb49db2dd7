// Stand-in for Minecraft's BlockItem: an item that places its block. Placing runs
// useOn -> place -> updatePlacementContext -> getPlacementState (canPlace) -> placeBlock.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    // Places the block where the context points; uses up one item.
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockPlaceContext resolved = updatePlacementContext(context);
        if (resolved == null) return InteractionResult.FAIL;
        BlockState state = getPlacementState(resolved);
        if (state == null) return InteractionResult.FAIL;
        if (!placeBlock(resolved, state)) return InteractionResult.FAIL;
        // Minecraft also plays the sound and calls setPlacedBy here; this stub does not.
        Player player = resolved.getPlayer();
        resolved.getItemInHand().consume(1, player);
        return InteractionResult.SUCCESS;
    }

    // Where the block really goes; null refuses the placement. Scaffolding moves it along a column or row.
    protected BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }

    // The state the block asks for, if it may stand there.
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = getBlock().getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        // Minecraft also refuses spots entities block; this stub doesn't.
        return !mustSurvive() || state.canSurvive(context.getLevel(), context.getClickedPos());
    }

    protected boolean mustSurvive() {
        return true;
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        return level.setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_IMMEDIATE);
    }
}
