// Stand-in for Minecraft's Heightmap: the kinds of top block a level can be asked for.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    // The *_WG kinds describe the generated terrain alone; the others the blocks as they are now.
    public enum Types {
        WORLD_SURFACE_WG(false, false, false),
        WORLD_SURFACE(false, false, false),
        OCEAN_FLOOR_WG(true, false, false),
        OCEAN_FLOOR(true, false, false),
        MOTION_BLOCKING(true, true, false),
        MOTION_BLOCKING_NO_LEAVES(true, true, true);

        private final boolean solid;
        private final boolean fluids;
        private final boolean skipLeaves;

        Types(boolean solid, boolean fluids, boolean skipLeaves) {
            this.solid = solid;
            this.fluids = fluids;
            this.skipLeaves = skipLeaves;
        }

        // Which blocks count as the top of a column for this kind.
        public Predicate<BlockState> isOpaque() {
            return state -> {
                if (state.isAir()) return false;
                if (skipLeaves && state.getBlock() instanceof LeavesBlock) return false;
                if (!solid) return true;
                return state.blocksMotion() || fluids && !state.getFluidState().isEmpty();
            };
        }
    }
}
