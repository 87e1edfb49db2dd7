/*
 * Decides whether a player may place cave equipment (torches, wall torches, ladders, scaffolding
 * and lanterns) in unowned overworld chunks below sea level. allowed runs a chain of rejections on
 * the target cell and the held item. It then checks that the block the piece rests on lies on
 * friendly land, meaning unowned or owned by the placer; scaffolding has its own support rules.
 * allowScaffoldingContext covers placements redirected along existing scaffolding. Chunk ownership
 * comes from the TerritoryProtection instance for the player's server.
 */
package ru.elrirel.territory;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;

import ru.elrirel.land.LandService;

public final class CaveConstruction {
    /**
     * Placement is refused at this Y and above, so y 62 is the highest cell allowed.
     */
    public static final int SEA_LEVEL = 63;

    private CaveConstruction() {
    }

    /**
     * Only these blocks pass allowed, and CaveMining's line-of-sight ray treats them as
     * see-through.
     */
    public static boolean equipment(BlockState state) {
        return state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH) || state.is(Blocks.LADDER)
                || state.is(Blocks.SCAFFOLDING) || state.is(Blocks.LANTERN);
    }

    /**
     * A cell counts as cave when its chunk is loaded, it holds air, equipment or water, and
     * hasRoof finds enough cover measured from this cell's own Y.
     */
    public static boolean inCave(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return (state.isAir() || equipment(state) || state.getFluidState().is(FluidTags.WATER))
                && CaveMining.hasRoof(level, pos, pos.getY());
    }

    /**
     * Any single failed condition rejects. The target chunk must be unowned, and the target cell
     * must be dry, below sea level, loaded and air. The state itself must carry no fluid, so a
     * waterlogged ladder is refused.
     */
    public static boolean allowed(BlockPlaceContext context, BlockState state) {
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return false;
        }
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.dimension().equals(Level.OVERWORLD)
                || !LandService.authenticated(player)
                || !equipment(state)
                || owner(player, pos) != null
                || !state.getFluidState().isEmpty()
                || !level.getFluidState(pos).isEmpty()
                || pos.getY() >= SEA_LEVEL
                || !level.hasChunkAt(pos)
                || !level.getBlockState(pos).isAir()) {
            return false;
        }
        // An item with a non-empty block-state component is refused, so only states made without
        // item-supplied properties get through.
        BlockItemStateProperties properties = context.getItemInHand().getOrDefault(
                DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
        if (!properties.isEmpty()) {
            return false;
        }
        if (state.is(Blocks.SCAFFOLDING)) {
            return supportedScaffolding(player, level, pos);
        }
        if (state.is(Blocks.LANTERN)) {
            // A hanging lantern rests on the block above, a standing one on the block below.
            return friendly(player, state.getValue(LanternBlock.HANGING) ? pos.above() : pos.below());
        }
        // Torches rest on the block below, while ladders and wall torches rest on the block behind
        // them, opposite their facing. For example, a ladder facing north is checked against the
        // block to its south.
        BlockPos support = state.is(Blocks.TORCH)
                ? pos.below()
                : pos.relative(state.getValue(state.is(Blocks.LADDER)
                        ? LadderBlock.FACING
                        : WallTorchBlock.FACING).getOpposite());
        return friendly(player, support);
    }

    /**
     * Checks a scaffolding placement that was redirected from the clicked scaffolding to another
     * cell. It returns true whenever the check does not apply: no resolved context, a non-server
     * player, another dimension, an owned target chunk, or a clicked block that is not
     * scaffolding.
     */
    public static boolean allowScaffoldingContext(BlockPlaceContext original, BlockPlaceContext resolved) {
        if (resolved == null) {
            return true;
        }
        if (!(original.getPlayer() instanceof ServerPlayer player)
                || !original.getLevel().dimension().equals(Level.OVERWORLD)
                || owner(player, resolved.getClickedPos()) != null) {
            return true;
        }
        Level level = original.getLevel();
        BlockPos start = original.getClickedPos();
        if (!level.getBlockState(start).is(Blocks.SCAFFOLDING)) {
            return true;
        }
        BlockPos target = resolved.getClickedPos();
        Direction direction = resolved.getClickedFace();
        BlockPos.MutableBlockPos cursor = start.mutable();
        // The walk is capped at world height plus the stability distance, so a world from -64 to
        // 319 allows 383 plus STABILITY_MAX_DISTANCE steps before ending with false.
        int maxGap = level.getMaxY() - level.getMinY() + ScaffoldingBlock.STABILITY_MAX_DISTANCE;
        // Every scaffolding block between the clicked one and the target must stand on friendly land.
        for (int i = 0; i <= maxGap; i++) {
            if (cursor.equals(target)) {
                return true;
            }
            // The start cell is checked as well unless it is already the target. A cell in an
            // unloaded chunk also ends the walk with false.
            if (!level.hasChunkAt(cursor)
                    || !level.getBlockState(cursor).is(Blocks.SCAFFOLDING)
                    || !friendly(player, cursor)) {
                return false;
            }
            cursor.move(direction);
        }
        return false;
    }

    /**
     * The cell must be within the game's stability limit, and it also needs a support on friendly
     * land. That support is either a block below with a sturdy top, scaffolding below under the
     * limit, or side scaffolding whose distance plus one stays under the limit; a side neighbour
     * at 5 gives 6.
     */
    private static boolean supportedScaffolding(ServerPlayer player, Level level, BlockPos pos) {
        if (ScaffoldingBlock.getDistance(level, pos) >= ScaffoldingBlock.STABILITY_MAX_DISTANCE) {
            return false;
        }
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        if (friendly(player, below) && (belowState.isFaceSturdy(level, below, Direction.UP)
                || belowState.is(Blocks.SCAFFOLDING)
                        && belowState.getValue(ScaffoldingBlock.DISTANCE)
                                < ScaffoldingBlock.STABILITY_MAX_DISTANCE)) {
            return true;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(direction);
            if (level.hasChunkAt(side) && friendly(player, side)) {
                BlockState state = level.getBlockState(side);
                if (state.is(Blocks.SCAFFOLDING)
                        && state.getValue(ScaffoldingBlock.DISTANCE) + 1
                                < ScaffoldingBlock.STABILITY_MAX_DISTANCE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Friendly means unowned or owned by this player.
     */
    private static boolean friendly(ServerPlayer player, BlockPos pos) {
        UUID owner = owner(player, pos);
        return owner == null || owner.equals(player.getUUID());
    }

    /**
     * Ownership is per chunk column, so Y is ignored, and null means unowned.
     */
    private static UUID owner(ServerPlayer player, BlockPos pos) {
        return TerritoryProtection.forServer(player.level().getServer())
                .owner(TerritoryMap.Chunk.containing(pos.getX(), pos.getZ()));
    }
}
