// Stand-in for Fabric API's FabricBlockEntityTypeBuilder: a BlockEntityType from a factory and its blocks.
package net.fabricmc.fabric.api.object.builder.v1.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class FabricBlockEntityTypeBuilder<T extends BlockEntity> {
    private final Factory<? extends T> factory;
    private final Set<Block> blocks;

    private FabricBlockEntityTypeBuilder(Factory<? extends T> factory, Set<Block> blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    public static <T extends BlockEntity> FabricBlockEntityTypeBuilder<T> create(Factory<? extends T> factory, Block... blocks) {
        return new FabricBlockEntityTypeBuilder<>(factory, Set.of(blocks));
    }

    public BlockEntityType<T> build() {
        return new BlockEntityType<>(factory::create, blocks);
    }

    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
