// Stand-in for Minecraft's ServerLevel: a level held and ticked by the server, with its generator,
// chunk tickets, players, scheduled block/fluid ticks and entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.waypoints.ServerWaypointManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

/**
 * Builds terrain, biomes and the default spawn from a chunk generator seeded with the level seed,
 * and stores map data only in the overworld's instance. Each tick advances the game time, runs the
 * due block and fluid ticks, then ticks players plus any other entity standing in a ticking chunk,
 * with riders ticked after their vehicle.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerWaypointManager waypointManager = new ServerWaypointManager();
    private LevelData.RespawnData respawnData;
    // Map data lives with the overworld, as the game keeps it.
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed) {
        super(dimension, false, generator.getMinY(), generator.getGenDepth(), generator.getSeaLevel(), seed);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator, RandomState.create(seed));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public long getSeed() {
        return seed;
    }

    // Where players appear; by default on the ground at 0, 0 of this level.
    public LevelData.RespawnData getRespawnData() {
        if (respawnData == null) {
            int y = Math.max(getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), getMinY() + 1);
            respawnData = LevelData.RespawnData.of(dimension(), new BlockPos(0, y, 0), 0.0F, 0.0F);
        }
        return respawnData;
    }

    public void setRespawnData(LevelData.RespawnData respawnData) {
        this.respawnData = respawnData;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public ServerWaypointManager getWaypointManager() {
        return waypointManager;
    }

    public MapItemSavedData getMapData(MapId id) {
        return server.overworld().maps.get(id);
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        ServerLevel overworld = server.overworld();
        overworld.maps.put(id, data);
    }

    public RecipeManager recipeAccess() {
        return server.getRecipeManager();
    }

    // Whether players may hurt each other here.
    public boolean isPvpAllowed() {
        return server.isPvpAllowed();
    }

    @Override
    protected BlockState generatedState(int x, int y, int z) {
        return chunkSource.getGenerator().getGeneratedState(x, y, z, chunkSource.randomState());
    }

    @Override
    protected int generatedTop(int x, int z) {
        return chunkSource.getGenerator().getGeneratedTop(x, z, chunkSource.randomState());
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2,
                chunkSource.randomState().sampler());
    }

    // Loading a chunk on demand keeps it loaded for a tick, as the game's chunk cache does.
    @Override
    public LevelChunk getChunkAt(BlockPos pos) {
        chunkSource.addTicketWithRadius(TicketType.UNKNOWN, new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4), 0);
        return super.getChunkAt(pos);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkSource.hasChunk(chunkX, chunkZ);
    }

    public boolean areEntitiesLoaded(long chunk) {
        return chunkSource.hasChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
    }

    public boolean areEntitiesActuallyLoadedAndTicking(ChunkPos chunk) {
        return chunkSource.isTicking(chunk.x(), chunk.z());
    }

    // Players

    @Override
    public List<ServerPlayer> players() {
        // Returns a copy, unlike Minecraft, whose players() hands back the level's own list.
        return List.copyOf(players);
    }

    // A player who joins the server appears in this level.
    public void addNewPlayer(ServerPlayer player) {
        addPlayer(player);
    }

    // An entity (a player too) arriving from another level.
    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) addPlayer(player);
        else addFreshEntity(entity);
    }

    private void addPlayer(ServerPlayer player) {
        if (getEntity(player.getUUID()) == player) return;
        player.unsetRemoved();
        if (!players.contains(player)) players.add(player);
        addFreshEntity(player);
    }

    // Takes a player out of this level at once (leaving the server or the level).
    public void removePlayerImmediately(ServerPlayer player) {
        players.remove(player);
        removeEntity(player);
    }

    @Override
    public void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) players.remove(player);
        super.removeEntity(entity);
    }

    @Override
    protected void onEntityAdded(Entity entity) {
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    @Override
    protected void onEntityRemoved(Entity entity) {
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    // A destroyed block drops its own item, if it has one.
    @Override
    protected void dropResources(BlockState state, BlockPos pos, BlockEntity blockEntity) {
        // Drops only the block's own item and ignores the block entity, unlike Minecraft, which
        // rolls the block's loot table.
        ItemStack stack = new ItemStack(Item.byBlock(state.getBlock()));
        if (stack.isEmpty()) return;
        ItemEntity item = new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        item.setDefaultPickUpDelay();
        addFreshEntity(item);
    }

    // Block entity data goes to the players who see the chunk.
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Sends only block entity data, and ignores the states and flags; Minecraft also sends the
        // block change itself to the players tracking the chunk.
        BlockEntity blockEntity = getBlockEntity(pos);
        Packet<?> packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
        if (packet == null) return;
        for (ServerPlayer player : players) {
            ChunkPos chunk = player.chunkPosition();
            if (player.connection != null && Math.abs(chunk.x() - (pos.getX() >> 4)) <= ServerChunkCache.VIEW_DISTANCE
                    && Math.abs(chunk.z() - (pos.getZ() >> 4)) <= ServerChunkCache.VIEW_DISTANCE) {
                player.connection.send(packet);
            }
        }
    }

    // Explosions

    public ServerExplosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Every interaction except NONE destroys blocks here, whereas Minecraft chooses by game
        // rules and can also decay or trigger blocks.
        ServerExplosion explosion = new ServerExplosion(this, source, new Vec3(x, y, z), radius,
                interaction == ExplosionInteraction.NONE ? ServerExplosion.BlockInteraction.KEEP
                        : ServerExplosion.BlockInteraction.DESTROY);
        explosion.explode();
        return explosion;
    }

    // What an explosion may do to blocks.
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    // One game tick: time, tickets, due block and fluid ticks, then the entities of ticking chunks.
    public void tick(BooleanSupplier haveTime) {
        // The time budget is ignored, and there is no weather, day time, random ticking or block
        // events, all of which Minecraft's level tick runs.
        gameTime++;
        chunkSource.tick();
        for (Level.ScheduledTick.Key due : takeDueTicks()) runScheduledTick(due);
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            ChunkPos chunk = entity.chunkPosition();
            if (!(entity instanceof ServerPlayer) && !chunkSource.isTicking(chunk.x(), chunk.z())) continue;
            tickNonPassenger(entity);
        }
        sweepRemovedEntities();
    }

    private void runScheduledTick(Level.ScheduledTick.Key due) {
        BlockPos pos = due.pos();
        if (due.type() instanceof Block block) {
            BlockState state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, getRandom());
        } else if (due.type() instanceof Fluid fluid) {
            FluidState state = getFluidState(pos);
            if (state.is(fluid)) state.tick(this, pos, getBlockState(pos));
        }
    }

    private void tickNonPassenger(Entity entity) {
        entity.tick();
        tickPassengers(entity);
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : List.copyOf(vehicle.getPassengers())) {
            if (passenger.isRemoved() || passenger.getVehicle() != vehicle) continue;
            passenger.rideTick();
            tickPassengers(passenger);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
