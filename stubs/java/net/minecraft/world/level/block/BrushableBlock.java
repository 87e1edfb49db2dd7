// Stand-in for Minecraft's BrushableBlock: suspicious sand; brushing it (BrushableBlockEntity.brush) uncovers the
// item inside, DUSTED counts the progress, and it turns into turnsInto when done.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Keeps only DUSTED and the block it turns into; unlike Minecraft's block, it has no brush sounds
 * and never falls when unsupported.
 */
public class BrushableBlock extends Block implements EntityBlock {
    public static final IntegerProperty DUSTED = IntegerProperty.create("dusted", 0, 3);
    private final Block turnsInto;

    public BrushableBlock(Block turnsInto, BlockBehaviour.Properties properties) {
        super(properties);
        this.turnsInto = turnsInto;
    }

    public Block getTurnsInto() {
        return turnsInto;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DUSTED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BrushableBlockEntity(pos, state);
    }
}
