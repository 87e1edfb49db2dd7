// Stand-in for Minecraft's FallingBlockEntity: a block that moves down one block a tick and lands on the first solid floor.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    // Lifts the block out of the level and lets it fall from there.
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        entity.blockState = state;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Falls one block per tick at a fixed rate, where Minecraft's falling block speeds up
        // under gravity.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(entity);
        return entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    public void tick() {
        super.tick();
        time++;
        if (level().isClientSide()) {
            return;
        }
        BlockPos here = blockPosition();
        BlockPos below = here.below();
        if (below.getY() >= level().getMinY() && level().getBlockState(below).canBeReplaced()) {
            setPos(getX(), getY() - 1.0, getZ());
            return;
        }
        if (level().getBlockState(here).canBeReplaced()) {
            level().setBlock(here, blockState, 3);
        }
        // A block that cannot be placed where it lands is simply lost, where Minecraft usually
        // drops it as an item.
        discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("Block", BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString());
        output.putInt("Time", time);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(input.getStringOr("Block", "minecraft:sand")));
        // Only the block id is saved, so its properties come back as defaults; Minecraft saves the
        // full block state.
        blockState = (block != null ? block : Blocks.SAND).defaultBlockState();
        time = input.getIntOr("Time", 0);
    }
}
