// Stand-in for Minecraft's ClipContext: a ray between two points for Level.clip, and which shapes stop it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    public enum Block {
        /**
         * Only two shape kinds exist here; Minecraft's ClipContext.Block also has VISUAL and
         * FALLDAMAGE_RESETTING.
         */
        COLLIDER, OUTLINE;

        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return this == COLLIDER ? state.getCollisionShape(level, pos, context) : state.getShape(level, pos, context);
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> state.is(net.minecraft.tags.FluidTags.WATER);
            };
        }
    }

    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block.get(state, level, pos, collisionContext);
    }

    // A fluid the ray may stop at fills its block up to its amount.
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        // The shape is always amount/9 tall here, whereas in Minecraft a full fluid block with the
        // same fluid above fills the whole block.
        return fluid.canPick(state) ? Shapes.box(0, 0, 0, 1, state.getAmount() / 9.0, 1) : Shapes.empty();
    }
}
