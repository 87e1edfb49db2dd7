// Stand-in for Minecraft's BrushableBlockEntity: the item hidden in suspicious sand and how far it was brushed.
// A brush stroke counts once per 10 ticks; the tenth uncovers the item and the block turns into its plain form.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BrushableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class BrushableBlockEntity extends BlockEntity {
    private static final int BRUSHES_TO_UNCOVER = 10;
    private static final int BRUSH_COOLDOWN_TICKS = 10;
    private ItemStack item = ItemStack.EMPTY;
    private int brushCount;
    private long coolDownEndsAtTick;
    private Direction hitDirection;

    public BrushableBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BRUSHABLE_BLOCK, pos, state);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
        setChanged();
    }

    public Direction getHitDirection() {
        return hitDirection;
    }

    // One stroke of a brush held by user; true when the item was uncovered by it.
    public boolean brush(long tick, ServerLevel level, LivingEntity user, Direction direction, ItemStack stack) {
        // The user and brush stack are ignored here, whereas Minecraft uses them to unpack the
        // block's loot table before the stroke counts.
        if (hitDirection == null) hitDirection = direction;
        if (tick < coolDownEndsAtTick) return false;
        coolDownEndsAtTick = tick + BRUSH_COOLDOWN_TICKS;
        int before = completionState();
        // The count never decays in this stub, whereas Minecraft lowers it again after brushing
        // pauses.
        brushCount++;
        setChanged();
        if (brushCount >= BRUSHES_TO_UNCOVER) {
            brushingCompleted(level);
            return true;
        }
        int after = completionState();
        if (before != after) level.setBlock(worldPosition, getBlockState().setValue(BrushableBlock.DUSTED, after), Block.UPDATE_ALL);
        return false;
    }

    private int completionState() {
        return brushCount == 0 ? 0 : brushCount < 3 ? 1 : brushCount < 6 ? 2 : 3;
    }

    private void brushingCompleted(ServerLevel level) {
        if (!item.isEmpty()) {
            // The item is dropped at the top centre of the block here, whereas Minecraft drops it
            // out of the brushed face.
            level.addFreshEntity(new ItemEntity(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1.0,
                    worldPosition.getZ() + 0.5, item));
            item = ItemStack.EMPTY;
        }
        Block plain = getBlockState().getBlock() instanceof BrushableBlock brushable ? brushable.getTurnsInto() : getBlockState().getBlock();
        level.setBlock(worldPosition, plain.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (!item.isEmpty()) output.store("item", ItemStack.CODEC, item);
        output.putInt("brush_count", brushCount);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        item = input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        brushCount = input.getIntOr("brush_count", 0);
    }
}
