// Stand-in for Minecraft's BlockPlaceContext: where and how a block is placed. The block goes into the
// clicked block when that one can be replaced (grass, water, ...), else next to it on the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ScaffoldingBlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        this(player.level(), player, hand, stack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    protected BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        super(level, player, hand, stack, hitResult);
        BlockPos hit = hitResult.getBlockPos();
        Direction face = hitResult.getDirection();
        this.relativePos = hit.offset(face.getStepX(), face.getStepY(), face.getStepZ());
        // Scaffolding held against scaffolding goes into it (the item then extends the column).
        this.replaceClicked = level.getBlockState(hit).canBeReplaced()
                || stack.getItem() instanceof ScaffoldingBlockItem scaffolding && level.getBlockState(hit).is(scaffolding.getBlock());
    }

    // A context for placing into pos (reached moving in direction), with the same player and item.
    public static BlockPlaceContext at(BlockPlaceContext context, BlockPos pos, Direction direction) {
        Vec3 location = new Vec3(pos.getX() + 0.5 + direction.getStepX() * 0.5,
                pos.getY() + 0.5 + direction.getStepY() * 0.5, pos.getZ() + 0.5 + direction.getStepZ() * 0.5);
        BlockPlaceContext moved = new BlockPlaceContext(context.getLevel(), context.getPlayer(), context.getHand(),
                context.getItemInHand(), new BlockHitResult(location, direction, pos, false));
        moved.replaceClicked = true;
        return moved;
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    public boolean canPlace() {
        // Unlike the game, which passes this context to canBeReplaced so a slab can take a
        // matching slab, this check ignores the held item.
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced();
    }

    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }
}
