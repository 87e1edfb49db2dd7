// Stand-in for Minecraft's BlockBehaviour: the overridable behaviour of a block, and its Properties.
// BlockState forwards to these methods; blocks override them.
package net.minecraft.world.level.block.state;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    // A codec that makes the block from its properties (the properties themselves are not encoded).
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    public Properties properties() {
        return properties;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return switch (type) {
            case LAND -> !state.isCollisionShapeFullBlock();
            case WATER -> state.getFluidState().is(net.minecraft.tags.FluidTags.WATER);
            case AIR -> !state.isCollisionShapeFullBlock();
        };
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canBeReplaced(BlockState state) {
        return properties.replaceable;
    }

    protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    // The state after the neighbour on side `direction` became `neighbourState`.
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighbourPos, BlockState neighbourState) {
        return state;
    }

    // Called after the state was set at pos (replacing oldState).
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    // A scheduled tick of this block.
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    // Settings of a block, given to its constructor.
    public static class Properties {
        ResourceKey<Block> id;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.STONE;
        /**
         * This stub gives one color for every state of the block, whereas Minecraft's properties
         * can also take a function that gives each state its own color.
         */
        MapColor mapColor = MapColor.NONE;
        PushReaction pushReaction = PushReaction.NORMAL;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean replaceable;
        boolean isAir;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(Properties other) {
            Properties copy = new Properties();
            copy.id = other.id;
            copy.destroyTime = other.destroyTime;
            copy.explosionResistance = other.explosionResistance;
            copy.soundType = other.soundType;
            copy.mapColor = other.mapColor;
            copy.pushReaction = other.pushReaction;
            copy.hasCollision = other.hasCollision;
            copy.canOcclude = other.canOcclude;
            copy.replaceable = other.replaceable;
            copy.isAir = other.isAir;
            return copy;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0);
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties mapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties noCollision() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties air() {
            isAir = true;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public float explosionResistance() {
            return explosionResistance;
        }
    }
}
