/*
 * Decides whether a block found in the world may be replaced when a railway change is put back, by
 * comparing it with the states recorded before and after that change. equivalent compares two
 * states while tolerating differences the game produces by itself. natural recognises fluids, air,
 * plants, fire, snow and non-persistent leaves. mayRestore combines both with the change's
 * recorded states and the accepted flag.
 */
package ru.elrirel.railway;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BaseCoralPlantTypeBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CoralBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

final class RailwayRepairPolicy {
    private RailwayRepairPolicy() {
    }

    /**
     * Dirt and grass count as the same block in either direction. Otherwise the blocks must match,
     * and every property of expected must match except the neighbour-driven ones. Example: two oak
     * fences differing only in "north" are equivalent, while two stairs differing in "facing" are
     * not.
     */
    static boolean equivalent(BlockState actual, BlockState expected) {
        if ((actual.is(Blocks.DIRT) || actual.is(Blocks.GRASS_BLOCK))
                && (expected.is(Blocks.DIRT) || expected.is(Blocks.GRASS_BLOCK))) {
            return true;
        }
        if (actual.getBlock() != expected.getBlock()) {
            return false;
        }
        // The blocks are identical at this point, so actual has every property of expected and
        // getValue cannot fail.
        for (Property<?> property : expected.getProperties()) {
            String name = property.getName();
            // Properties the game recomputes from neighbours are ignored
            boolean derived = actual.getBlock() instanceof FenceBlock
                    || actual.getBlock() instanceof WallBlock
                    || actual.getBlock() instanceof IronBarsBlock ? Set.of("north", "east", "south",
                            "west", "up").contains(name)
                    : actual.getBlock() instanceof ScaffoldingBlock
                            ? Set.of("bottom", "distance").contains(name)
                    : actual.getBlock() instanceof StairBlock && name.equals("shape")
                            || actual.getBlock() instanceof LeavesBlock && name.equals("distance")
                            || actual.getBlock() instanceof GrassBlock && name.equals("snowy");
            if (!derived && !actual.getValue(property).equals(expected.getValue(property))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Leaves count only when PERSISTENT is false, so leaves that a player placed are protected
     * like any other block.
     */
    static boolean natural(BlockState state) {
        return state.isAir() || state.is(Blocks.BUBBLE_COLUMN)
                || state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT)
                || state.is(Blocks.SEAGRASS) || state.is(Blocks.TALL_SEAGRASS)
                || state.is(Blocks.WATER) || state.is(Blocks.LAVA)
                || state.is(Blocks.SNOW) || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(BlockTags.LEAVES) && !state.getValue(LeavesBlock.PERSISTENT)
                || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN) || state.is(BlockTags.FLOWERS)
                || state.is(Blocks.VINE) || state.is(Blocks.CAVE_VINES)
                || state.is(Blocks.CAVE_VINES_PLANT);
    }

    /**
     * Returns true when the spot already holds the planned state or only something natural. When
     * the change is not accepted, it also returns true for the original block or its dead coral
     * form. Example: before brain_coral_block and current dead_brain_coral_block give "dead_" plus
     * the original path in the same namespace, so they match.
     */
    static boolean mayRestore(RailwayPlanStore.Change change, BlockState current, boolean accepted) {
        if (equivalent(current, change.after()) || natural(current)) {
            return true;
        }
        // Coral that died outside water still counts as the original block
        if (!accepted && (change.before().getBlock() instanceof CoralBlock
                || change.before().getBlock() instanceof BaseCoralPlantTypeBlock)) {
            Identifier before = BuiltInRegistries.BLOCK.getKey(change.before().getBlock());
            Identifier after = BuiltInRegistries.BLOCK.getKey(current.getBlock());
            if (after.equals(Identifier.fromNamespaceAndPath(before.getNamespace(), "dead_" + before.getPath()))) {
                return true;
            }
        }
        // Any state of the original block is accepted, and equivalent adds only the dirt and grass
        // swap here, because the blocks differ whenever the first check fails.
        return !accepted && (current.getBlock() == change.before().getBlock()
                || equivalent(current, change.before()));
    }
}
