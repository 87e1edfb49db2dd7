// Stand-in for Minecraft's Level: blocks, block entities and entities of one dimension.
// Blocks that were set are stored per chunk; every other position reads the level's generated terrain.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor, LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    private static final int MAX_NEIGHBOUR_UPDATES = 512;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final int minY;
    private final int height;
    private final int seaLevel;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final RandomSource random;
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private final Set<ScheduledTick.Key> scheduledKeys = new HashSet<>();
    private final Deque<PlayedSound> sounds = new ArrayDeque<>();
    private long tickOrder;
    private int neighbourUpdateDepth;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int minY, int height, int seaLevel, long seed) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.minY = minY;
        this.height = height;
        this.seaLevel = seaLevel;
        // Seeded from the seed and the dimension, so runs repeat; Minecraft creates its level
        // random unseeded.
        this.random = RandomSource.create(seed ^ dimension.identifier().hashCode());
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    // The block at a position that nobody has set.
    protected abstract BlockState generatedState(int x, int y, int z);

    // No generated block of the column lies above this row.
    protected abstract int generatedTop(int x, int z);

    public abstract MinecraftServer getServer();

    public abstract RegistryAccess registryAccess();

    public abstract Holder<Biome> getBiome(BlockPos pos);

    public abstract boolean hasChunk(int chunkX, int chunkZ);

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public long getGameTime() {
        return gameTime;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && pos.getX() >= -30_000_000 && pos.getZ() >= -30_000_000
                && pos.getX() < 30_000_000 && pos.getZ() < 30_000_000;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    // The chunks that hold set blocks or block entities.
    public Collection<LevelChunk> storedChunks() {
        return chunks.values();
    }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    private BlockState getBlockState(int x, int y, int z) {
        // Outside the build height this gives plain air, where Minecraft gives void air.
        if (y < minY || y >= minY + height) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = chunks.get(ChunkPos.pack(x >> 4, z >> 4));
        BlockState stored = chunk == null ? null : chunk.storedState(x, y, z);
        return stored != null ? stored : generatedState(x, y, z);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    // Stores the state, replaces the block entity when the block changes, then lets the block and its
    // neighbours react (onPlace, neighbour shapes) as the flags allow.
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        chunk.storeState(pos.getX(), pos.getY(), pos.getZ(), state);
        boolean blockChanged = old.getBlock() != state.getBlock();
        BlockEntity existing = chunk.getBlockEntity(pos);
        if (existing != null && (blockChanged || !state.hasBlockEntity())) {
            chunk.removeBlockEntity(pos).setRemoved();
            existing = null;
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            if (existing == null) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    created.setLevel(this);
                    chunk.putBlockEntity(created);
                }
            } else {
                existing.setBlockState(state);
            }
        }
        if (!clientSide) state.onPlace(this, pos, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        // sendBlockUpdated has an empty body in this class, so nothing is sent unless a subclass
        // overrides it. A Minecraft server level sends the change to players.
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && neighbourUpdateDepth < MAX_NEIGHBOUR_UPDATES) {
            neighbourUpdateDepth++;
            try {
                // Only shape updates reach the neighbours here and no neighborChanged is sent,
                // unlike Minecraft, whose setBlock notifies neighbours when UPDATE_NEIGHBORS is
                // set.
                int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
                old.updateIndirectNeighbourShapes(this, pos, neighbourFlags);
                state.updateNeighbourShapes(this, pos, neighbourFlags);
                state.updateIndirectNeighbourShapes(this, pos, neighbourFlags);
            } finally {
                neighbourUpdateDepth--;
            }
        }
        return true;
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // dropResources is empty in this class, so nothing drops even with dropBlock true unless a
        // subclass overrides it. Minecraft spawns the block's loot.
        if (dropBlock && !clientSide) dropResources(state, pos, getBlockEntity(pos));
        // No break particles, sound or block-destroy game event follow, unlike Minecraft's
        // destroyBlock.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    // What a destroyed block leaves behind; a level without items to give leaves nothing.
    protected void dropResources(BlockState state, BlockPos pos, BlockEntity blockEntity) {
    }

    // Clients that see the chunk learn about the change; on the server it goes to the players nearby.
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    // The first free row above the highest block of the column that counts for the heightmap kind.
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x >> 4, z >> 4));
        int top = Math.max(generatedTop(x, z), chunk == null ? Integer.MIN_VALUE : chunk.storedTop(x, z));
        Predicate<BlockState> counts = type.isOpaque();
        for (int y = Math.min(top, minY + height - 1); y >= minY; y--) {
            if (counts.test(getBlockState(x, y, z))) return y + 1;
        }
        return minY;
    }

    // Ticks

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        schedule(new ScheduledTick.Key(pos.immutable(), block), delay);
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        schedule(new ScheduledTick.Key(pos.immutable(), fluid), delay);
    }

    private void schedule(ScheduledTick.Key key, int delay) {
        if (clientSide || !scheduledKeys.add(key)) return;
        // There is no tick priority here: due ticks run by time, then by the order they were
        // scheduled. Minecraft also orders ticks of the same time by priority.
        scheduledTicks.add(new ScheduledTick(key, gameTime + Math.max(delay, 0), tickOrder++));
    }

    // The block and fluid ticks due at the current game time, taken off the schedule.
    protected List<ScheduledTick.Key> takeDueTicks() {
        List<ScheduledTick.Key> due = new ArrayList<>();
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().time() <= gameTime) {
            ScheduledTick tick = scheduledTicks.poll();
            scheduledKeys.remove(tick.key());
            due.add(tick.key());
        }
        return due;
    }

    protected record ScheduledTick(Key key, long time, long order) implements Comparable<ScheduledTick> {
        // What runs (a Block or a Fluid) and where.
        public record Key(BlockPos pos, Object type) {
        }

        @Override
        public int compareTo(ScheduledTick other) {
            return time != other.time ? Long.compare(time, other.time) : Long.compare(order, other.order);
        }
    }

    // Entities

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        onEntityAdded(entity);
        return true;
    }

    protected void onEntityAdded(Entity entity) {
    }

    protected void onEntityRemoved(Entity entity) {
    }

    // Takes the entity out of the level (it stays as it is, e.g. to join another level).
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID(), entity)) onEntityRemoved(entity);
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    // Drops entities that were removed (killed, discarded) since the last sweep.
    protected void sweepRemovedEntities() {
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity.isRemoved()) removeEntity(entity);
        }
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && filter.test(type.cast(entity))) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, entity -> entity != except && filter.test(entity));
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public abstract List<? extends Player> players();

    // Collision shapes (moved to world coordinates) of the blocks that overlap the box.
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        int x1 = (int) Math.floor(box.minX) - 1, y1 = (int) Math.floor(box.minY) - 1, z1 = (int) Math.floor(box.minZ) - 1;
        int x2 = (int) Math.floor(box.maxX), y2 = (int) Math.floor(box.maxY), z2 = (int) Math.floor(box.maxZ);
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(x, y, z);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos, context);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB part : moved.toAabbs()) {
                        if (part.intersects(box)) {
                            shapes.add(moved);
                            break;
                        }
                    }
                }
            }
        }
        return shapes;
    }

    // Follows the ray block by block and returns the first face it meets on a shape of the context.
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 delta = to.subtract(from);
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1.0 - (from.x - x) : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1.0 - (from.y - y) : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1.0 - (from.z - z) : from.z - z);
        // Gives up after 4096 cells and reports a miss, a cap that Minecraft's ray walk does not
        // have.
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            BlockHitResult hit = clipShape(from, to, pos, context.getBlockShape(state, this, pos));
            BlockHitResult fluidHit = clipShape(from, to, pos, context.getFluidShape(state.getFluidState(), this, pos));
            if (hit == null || fluidHit != null && fluidHit.getLocation().distanceToSqr(from) < hit.getLocation().distanceToSqr(from)) {
                hit = fluidHit;
            }
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction facing = nearest(delta.x, delta.y, delta.z).getOpposite();
        return BlockHitResult.miss(to, facing, BlockPos.containing(to.x, to.y, to.z));
    }

    // The nearest entry of the segment into one of the shape's boxes (slab test), or null.
    private static BlockHitResult clipShape(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape) {
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        double[] origin = {from.x, from.y, from.z};
        double[] dir = {to.x - from.x, to.y - from.y, to.z - from.z};
        for (AABB box : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
            double[] min = {box.minX, box.minY, box.minZ};
            double[] max = {box.maxX, box.maxY, box.maxZ};
            double enter = 0.0, exit = 1.0;
            int axis = -1;
            boolean inside = true;
            for (int i = 0; i < 3; i++) {
                if (Math.abs(dir[i]) < 1.0E-12) {
                    if (origin[i] < min[i] || origin[i] > max[i]) {
                        enter = 2.0;
                        break;
                    }
                    continue;
                }
                double t1 = (min[i] - origin[i]) / dir[i], t2 = (max[i] - origin[i]) / dir[i];
                double near = Math.min(t1, t2), far = Math.max(t1, t2);
                if (near > enter) {
                    enter = near;
                    axis = i;
                    inside = false;
                }
                exit = Math.min(exit, far);
            }
            if (enter > exit || enter > 1.0 || enter >= bestT) continue;
            bestT = enter;
            Direction face = switch (axis) {
                case 0 -> dir[0] > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> dir[1] > 0 ? Direction.DOWN : Direction.UP;
                case 2 -> dir[2] > 0 ? Direction.NORTH : Direction.SOUTH;
                default -> nearest(dir[0], dir[1], dir[2]).getOpposite();
            };
            Vec3 location = new Vec3(origin[0] + dir[0] * enter, origin[1] + dir[1] * enter, origin[2] + dir[2] * enter);
            best = new BlockHitResult(location, face, pos, inside);
        }
        return best;
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // Sounds: kept as a short history, for whoever listens to the level.

    public record PlayedSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
            long gameTime) {
    }

    /**
     * Sounds are only recorded here, keeping the last 64; nothing is played or sent to players as
     * in Minecraft.
     */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.addLast(new PlayedSound(except, pos.immutable(), sound, source, volume, pitch, gameTime));
        while (sounds.size() > 64) sounds.removeFirst();
    }

    public List<PlayedSound> recentSounds() {
        return List.copyOf(sounds);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }
}
