// Stand-in for Minecraft's GrowingPlantBodyBlock: the grown part of a plant behind its head.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft, it never becomes a head again when the part ahead of it goes.
 */
public class GrowingPlantBodyBlock extends GrowingPlantBlock {
    private final Supplier<GrowingPlantHeadBlock> head;

    public GrowingPlantBodyBlock(BlockBehaviour.Properties properties, Direction growthDirection, VoxelShape shape,
                                 boolean submerged, Supplier<GrowingPlantHeadBlock> head) {
        super(properties, growthDirection, shape, submerged);
        this.head = head;
    }

    @Override
    protected GrowingPlantHeadBlock getHeadBlock() {
        return head.get();
    }

    @Override
    protected Block getBodyBlock() {
        return this;
    }
}
