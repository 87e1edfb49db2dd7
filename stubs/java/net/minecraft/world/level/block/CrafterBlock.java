// Stand-in for Minecraft's CrafterBlock: using it opens its grid; when it gets powered (here: a redstone block next
// to it) it crafts, on a scheduled tick, the recipe its nine slots make and drops the result in front of it.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Opens the grid on use and, once powered, crafts on a tick scheduled CRAFT_DELAY ticks later,
 * spending one of each ingredient and spawning the result in front. Unlike Minecraft's crafter, it
 * faces only horizontally and reacts through updateShape instead of neighbour-change events.
 */
public class CrafterBlock extends Block implements EntityBlock {
    public static final BooleanProperty TRIGGERED = BooleanProperty.create("triggered");
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    private static final int CRAFT_DELAY = 4;

    public CrafterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TRIGGERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CrafterBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer user && level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter) user.openMenu(crafter);
        return InteractionResult.SUCCESS;
    }

    // The crafting recipe these items make, if any.
    public static Optional<RecipeHolder<CraftingRecipe>> getPotentialResults(ServerLevel level, CraftingInput input) {
        return level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level);
    }

    /**
     * Only a redstone block in one of the six adjacent positions counts as power here, where
     * Minecraft's crafter takes any redstone signal.
     */
    private static boolean powered(LevelAccessor level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (level.getBlockState(neighbour(pos, direction)).is(Blocks.REDSTONE_BLOCK)) return true;
        }
        return false;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighbourPos, BlockState neighbourState) {
        boolean powered = powered(level, pos);
        if (powered && !state.getValue(TRIGGERED)) level.scheduleTick(pos, this, CRAFT_DELAY);
        return state.setValue(TRIGGERED, powered);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        dispenseFrom(state, level, pos);
    }

    protected void dispenseFrom(BlockState state, ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter)) return;
        CraftingInput input = crafter.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> recipe = getPotentialResults(level, input);
        if (recipe.isEmpty()) return;
        ItemStack result = recipe.get().value().assemble(input);
        if (result.isEmpty()) return;
        crafter.consumeOneOfEach();
        BlockPos front = neighbour(pos, state.getValue(FACING));
        // The stack simply appears at the centre of the block in front, with no velocity or sound,
        // whereas Minecraft's crafter ejects it.
        level.addFreshEntity(new ItemEntity(level, front.getX() + 0.5, front.getY() + 0.5, front.getZ() + 0.5, result));
    }
}
