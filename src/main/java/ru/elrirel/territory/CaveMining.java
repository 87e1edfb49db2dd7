/*
 * Decides whether a player may break a block in unowned overworld chunks, returning a Result whose
 * message explains any refusal. evaluate returns NOT_APPLICABLE outside that case. Otherwise it
 * accepts only ores, sand or gravel under water, and the upper parts of sugar cane or bamboo. The
 * block must then be within reach and be the first thing hit by a ray from the eyes, and that ray
 * passes through equipment. hasRoof and hasCover test whether a column has enough natural stone,
 * dirt or ore above to count as underground.
 */
package ru.elrirel.territory;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import ru.elrirel.land.LandService;

public final class CaveMining {
    /**
     * Minimum distance from floorY up to the column's heightmap top for hasRoof to report a roof.
     */
    public static final int MIN_DEPTH = 8;

    /**
     * ALLOWED and NOT_APPLICABLE carry a null message and are not refusals, while each other value
     * carries its refusal text.
     */
    public enum Result {
        ALLOWED(null),
        NOT_APPLICABLE(null),
        PROTECTED("Этот блок на нейтральной земле защищён."),
        WATER_REQUIRED("Нужна вода прямо над песком или гравием."),
        ROOT_PROTECTED("Нижнюю часть растения нужно оставить."),
        OUT_OF_REACH("Подойдите ближе к ресурсу."),
        NOT_VISIBLE("Ресурс закрыт другим блоком.");

        private final String message;

        Result(String message) {
            this.message = message;
        }

        public String message() {
            return message;
        }
    }

    /**
     * Only these sixteen overworld ore blocks count as minable ore, with stone and deepslate
     * variants of each.
     */
    private static final Set<Block> ORES = Set.of(
            Blocks.COAL_ORE,
            Blocks.DEEPSLATE_COAL_ORE,
            Blocks.COPPER_ORE,
            Blocks.DEEPSLATE_COPPER_ORE,
            Blocks.IRON_ORE,
            Blocks.DEEPSLATE_IRON_ORE,
            Blocks.GOLD_ORE,
            Blocks.DEEPSLATE_GOLD_ORE,
            Blocks.LAPIS_ORE,
            Blocks.DEEPSLATE_LAPIS_ORE,
            Blocks.REDSTONE_ORE,
            Blocks.DEEPSLATE_REDSTONE_ORE,
            Blocks.DIAMOND_ORE,
            Blocks.DEEPSLATE_DIAMOND_ORE,
            Blocks.EMERALD_ORE,
            Blocks.DEEPSLATE_EMERALD_ORE);

    public static boolean ore(BlockState state) {
        return ORES.contains(state.getBlock());
    }

    public static boolean allowed(ServerPlayer player, Level level, BlockPos pos, BlockState state) {
        return evaluate(player, level, pos, state) == Result.ALLOWED;
    }

    /**
     * Checks run in a fixed order and the first failure decides, so sand with no water above
     * reports WATER_REQUIRED even when out of reach. NOT_APPLICABLE covers other dimensions,
     * unauthenticated players and owned chunks.
     */
    public static Result evaluate(ServerPlayer player, Level level, BlockPos pos, BlockState state) {
        if (!level.dimension().equals(Level.OVERWORLD)
                || !LandService.authenticated(player)
                || TerritoryProtection.forServer(player.level().getServer())
                        .owner(TerritoryMap.Chunk.containing(pos.getX(), pos.getZ())) != null) {
            return Result.NOT_APPLICABLE;
        }
        if (!ore(state) && !looseUnderwaterMaterial(state) && !plant(state)) {
            return Result.PROTECTED;
        }
        if (looseUnderwaterMaterial(state) && !waterAbove(level, pos)) {
            return Result.WATER_REQUIRED;
        }
        // A plant may be broken only if the block below is the same plant, so the bottom stalk
        // always stays.
        if (plant(state) && !level.getBlockState(pos.below()).is(state.getBlock())) {
            return Result.ROOT_PROTECTED;
        }
        // Zero extra margin means the block must lie inside the player's normal interaction range.
        if (!player.isWithinBlockInteractionRange(pos, 0.D)) {
            return Result.OUT_OF_REACH;
        }
        Vec3 eye = player.getEyePosition();
        // The block passes if either the ray to its center or the ray along the look direction at
        // full reach hits it first. A partly covered block the player aims at therefore still
        // counts.
        boolean visible = visible(player, level, pos, Vec3.atCenterOf(pos))
                || visible(player, level, pos,
                        eye.add(player.getLookAngle().scale(player.blockInteractionRange())));
        return visible ? Result.ALLOWED : Result.NOT_VISIBLE;
    }

    private static boolean visible(ServerPlayer player, Level level, BlockPos pos, Vec3 destination) {
        BlockHitResult result = level.clip(new ClipContext(
                player.getEyePosition(),
                destination,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player) {
            // Torches, ladders and the like do not block the line of sight.
            @Override
            public VoxelShape getBlockShape(BlockState state, BlockGetter blockGetter, BlockPos sourcePos) {
                return CaveConstruction.equipment(state) ? Shapes.empty()
                        : super.getBlockShape(state, blockGetter, sourcePos);
            }
        });
        // A miss, or a hit on any other block, means not visible, and the ray ignores fluids.
        return result.getType() == HitResult.Type.BLOCK && result.getBlockPos().equals(pos);
    }

    private static boolean looseUnderwaterMaterial(BlockState state) {
        return state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) || state.is(Blocks.GRAVEL);
    }

    private static boolean plant(BlockState state) {
        return state.is(Blocks.SUGAR_CANE) || state.is(Blocks.BAMBOO);
    }

    /**
     * An unloaded chunk counts as no water.
     */
    private static boolean waterAbove(Level level, BlockPos pos) {
        BlockPos above = pos.above();
        return level.hasChunkAt(above) && level.getFluidState(above).is(FluidTags.WATER);
    }

    /**
     * Same as hasRoof, but the space itself must also be loaded air.
     */
    public static boolean hasCover(Level level, BlockPos space, int floorY) {
        return level.hasChunkAt(space) && level.getBlockState(space).isAir() && hasRoof(level, space, floorY);
    }

    /**
     * The surface comes from the MOTION_BLOCKING_NO_LEAVES heightmap, so leaves do not count as
     * surface. With floorY 40, a top of 47 fails the depth test, while 48 passes on to the scan.
     */
    public static boolean hasRoof(Level level, BlockPos space, int floorY) {
        if (!level.hasChunkAt(space)) {
            return false;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, space.getX(), space.getZ());
        if (top - floorY < MIN_DEPTH) {
            return false;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(space.getX(), 0, space.getZ());
        // Scans from just above space up to just below top. Any overworld base stone, dirt-tagged
        // block or listed ore counts as roof, so a column holding only other blocks, such as
        // planks, gives false.
        for (int y = space.getY() + 1; y < top; y++) {
            cursor.setY(y);
            BlockState state = level.getBlockState(cursor);
            if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT) || ore(state)) {
                return true;
            }
        }
        return false;
    }
}
