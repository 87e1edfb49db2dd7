// Stand-in for Minecraft's BlockEntityType: makes the block entities of some blocks; registered by id.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    /**
     * Only suspicious sand is a valid block for this type in this stub, while Minecraft's
     * brushable block entity type also accepts suspicious gravel, so building this entity for a
     * gravel state fails the constructor check here.
     */
    public static final BlockEntityType<BrushableBlockEntity> BRUSHABLE_BLOCK =
            register("brushable_block", BrushableBlockEntity::new, Blocks.SUSPICIOUS_SAND);
    public static final BlockEntityType<CrafterBlockEntity> CRAFTER =
            register("crafter", CrafterBlockEntity::new, Blocks.CRAFTER);

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntitySupplier<? extends T> factory, Block... blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new BlockEntityType<>(factory, Set.of(blocks)));
    }

    public static Identifier getKey(BlockEntityType<?> type) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.getBlock());
    }

    @Override
    public String toString() {
        Identifier id = getKey(this);
        return "BlockEntityType{" + (id == null ? "unregistered" : id) + "}";
    }
}
