// Stand-in for Minecraft's BlockEntity: extra data kept at one block position (made by an EntityBlock).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    // The level it is in; null until the level takes it.
    protected Level level;
    private BlockState blockState;
    private boolean changed;
    private boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos worldPosition, BlockState blockState) {
        if (!type.isValid(blockState)) throw new IllegalStateException("Invalid block entity " + type + " state at " + worldPosition + ", got " + blockState);
        this.type = type;
        this.worldPosition = worldPosition.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    // Marks the data as changed, so the level saves it.
    public void setChanged() {
        // Only a flag here; in Minecraft setChanged also marks the chunk unsaved and updates
        // nearby comparators.
        changed = true;
    }

    // Whether setChanged was called since the last call; the level asks when it saves.
    public boolean takeChanged() {
        boolean result = changed;
        changed = false;
        return result;
    }

    public void setRemoved() {
        removed = true;
    }

    public void clearRemoved() {
        removed = false;
    }

    public boolean isRemoved() {
        return removed;
    }

    protected void saveAdditional(ValueOutput output) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    public final void loadWithComponents(ValueInput input) {
        // Only loadAdditional here; Minecraft also applies the saved data components.
        loadAdditional(input);
    }

    // The data only, without id and position.
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        return output.buildResult();
    }

    // The data with the type id and the position, as a level stores it.
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putString("id", BlockEntityType.getKey(type).toString());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    // What a client gets when it starts tracking the chunk.
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    // The packet sent on sendBlockUpdated, or null for none.
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + worldPosition + ", " + blockState + "}";
    }
}
