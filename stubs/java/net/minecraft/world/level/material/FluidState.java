// Stand-in for Minecraft's FluidState: a fluid with its amount (8 = full) and whether it falls.
package net.minecraft.world.level.material;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final int AMOUNT_FULL = 8;

    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isFalling() {
        return falling;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public boolean isSource() {
        return type instanceof FlowingFluid flowing && flowing.getSource() == type;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    public void tick(ServerLevel level, BlockPos pos, BlockState blockState) {
        type.tick(level, pos, blockState, this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FluidState state && state.type == type && state.amount == amount && state.falling == falling;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, falling);
    }

    @Override
    public String toString() {
        return "FluidState{" + type + ", amount=" + amount + (falling ? ", falling" : "") + "}";
    }
}
