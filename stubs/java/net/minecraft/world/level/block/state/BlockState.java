// Stand-in for Minecraft's BlockState: a block with one value for each of its properties.
// Immutable and canonical (made by the block's StateDefinition); setValue returns another state.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.isIn(tag);
    }

    public boolean isAir() {
        return block.properties().isAir;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (values.get(property).equals(value)) return this;
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.getStateDefinition().state(next);
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getShape(this, level, pos, context);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public boolean isCollisionShapeFullBlock() {
        return Shapes.isFullBlock(getCollisionShape(null, BlockPos.ZERO));
    }

    // Whether entities are stopped by it (it has a collision shape; cobwebs and plants do not).
    public boolean blocksMotion() {
        // This stub decides it by a non-empty collision shape, whereas Minecraft decides it from
        // whether the state counts as solid and excludes cobweb and bamboo sapling by name.
        return !getCollisionShape(null, BlockPos.ZERO).isEmpty();
    }

    // Opaque and filling the whole block.
    public boolean isSolidRender() {
        return block.properties().canOcclude && Shapes.isFullBlock(getShape(null, BlockPos.ZERO));
    }

    // The whole face on that side is covered by the collision shape.
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        return Shapes.coversFace(getCollisionShape(level, pos), direction);
    }

    public boolean canBeReplaced() {
        return block.canBeReplaced(this);
    }

    public boolean canSurvive(BlockGetter level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public boolean isPathfindable(PathComputationType type) {
        return block.isPathfindable(this, type);
    }

    public RenderShape getRenderShape() {
        return block.getRenderShape(this);
    }

    public SoundType getSoundType() {
        return block.properties().soundType;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.properties().mapColor;
    }

    public PushReaction getPistonPushReaction() {
        return block.properties().pushReaction;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime;
    }

    public boolean hasBlockEntity() {
        return block instanceof net.minecraft.world.level.block.EntityBlock;
    }

    public BlockState updateShape(LevelAccessor level, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbourState) {
        return block.updateShape(this, level, pos, direction, neighbourPos, neighbourState);
    }

    // Lets the six neighbours adapt to this state at pos; changed neighbours are set with the flags.
    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
        // Neighbours are visited in Direction.values() order with no limit on chained updates,
        // whereas Minecraft uses a fixed west, east, north, south, down, up order and caps the
        // update depth.
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = Block.neighbour(pos, direction);
            BlockState neighbour = level.getBlockState(neighbourPos);
            BlockState updated = neighbour.updateShape(level, neighbourPos, direction.getOpposite(), pos, this);
            if (updated != neighbour) {
                // When drops are suppressed, the neighbour is simply set to the air state here,
                // whereas Minecraft still destroys it, only without drops.
                if (updated.isAir() && !neighbour.isAir() && (flags & Block.UPDATE_SUPPRESS_DROPS) == 0) {
                    level.destroyBlock(neighbourPos, true);
                } else {
                    level.setBlock(neighbourPos, updated, flags & ~Block.UPDATE_NEIGHBORS);
                }
            }
        }
    }

    // Diagonal neighbours (redstone wire in the game); no block here depends on them.
    public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        block.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        block.tick(this, level, pos, random);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override
    public String toString() {
        String name = "Block{" + block.idString() + "}";
        if (values.isEmpty()) return name;
        return name + values.entrySet().stream().map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
