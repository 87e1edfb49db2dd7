// Stand-in for Minecraft's ClientLevel: the client's copy of a level. It shows the blocks of the level it was
// made from (the server's level, read through, never copied) plus any blocks the client set itself, and that level's
// block entities (for drawing). Of its entities it holds copies: each server tick they follow the non-player entities
// within tracking range of the client's player (see follow), and they tick on the client tick. It has its own scoreboard.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final Level source;
    private final Scoreboard scoreboard = new Scoreboard();
    // The copies by the id of the server's entity (which they share); one that removed itself stays here until its entity goes.
    private final Map<Integer, Entity> copies = new HashMap<>();

    public ClientLevel(ClientPacketListener connection, Level source) {
        super(source.dimension(), true, source.getMinY(), source.getHeight(), source.getSeaLevel(), 0L);
        this.connection = connection;
        this.source = source;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    // The level whose blocks this one shows.
    public Level source() {
        return source;
    }

    @Override
    protected BlockState generatedState(int x, int y, int z) {
        return source.getBlockState(new BlockPos(x, y, z));
    }

    @Override
    protected int generatedTop(int x, int z) {
        return source.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
    }

    // A client has no server.
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RegistryAccess registryAccess() {
        return source.registryAccess();
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return source.getBiome(pos);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return source.hasChunk(chunkX, chunkZ);
    }

    @Override
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof Player player && !player.isRemoved()) players.add(player);
        }
        return players;
    }

    // The entities the client draws: its player and the copies.
    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    // One server tick reaches the client: a non-player entity of the level read comes as a copy made from its type with
    // its id once it is within its type's tracking range (in chunks, at most the server's view distance) of the player
    // on the server (self); a copy moves through its interpolation where it has one, takes the synced values that
    // changed, and rides the copy of what its entity rides; the client's player rides as self does. A copy goes when its
    // entity is removed or out of range.
    public void follow(Player player, Entity self) {
        Map<Entity, Entity> followed = new LinkedHashMap<>();
        for (Entity entity : source.getAllEntities()) {
            double range = Math.min(entity.getType().clientTrackingRange(), ServerPlayer.VIEW_DISTANCE) * 16;
            if (entity instanceof Player || entity.isRemoved()
                    || Math.max(Math.abs(entity.getX() - self.getX()), Math.abs(entity.getZ() - self.getZ())) > range) continue;
            Entity copy = copies.get(entity.getId());
            if (copy == null) {
                copy = entity.getType().create(this);
                if (copy == null) continue;
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                copy.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
                copies.put(entity.getId(), copy);
                addFreshEntity(copy);
            } else {
                InterpolationHandler interpolation = copy.getInterpolation();
                if (interpolation == null) copy.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
                else if (!interpolation.position().equals(entity.position()) || copy.getYRot() != entity.getYRot() || copy.getXRot() != entity.getXRot())
                    interpolation.interpolateTo(entity.position(), entity.getYRot(), entity.getXRot());
            }
            copy.getEntityData().assignValues(entity.getEntityData().changesFor(copy.getEntityData()));
            followed.put(entity, copy);
        }
        Set<Entity> kept = new HashSet<>(followed.values());
        for (Entity copy : List.copyOf(copies.values())) {
            if (kept.contains(copy)) continue;
            copies.remove(copy.getId());
            copy.remove(Entity.RemovalReason.DISCARDED);
            removeEntity(copy);
        }
        followed.forEach((entity, copy) -> ride(copy, entity.getVehicle()));
        ride(player, self.getVehicle());
    }

    private void ride(Entity copy, Entity vehicle) {
        Entity wanted = vehicle == null ? null : copies.get(vehicle.getId());
        if (copy.getVehicle() == wanted || copy.isRemoved()) return;
        if (wanted == null) copy.stopRiding();
        else copy.startRiding(wanted, true, false);
    }

    // The client tick of the copies, as the game's client ticks its entities: riders through their vehicles' seats.
    public void tickEntities() {
        for (Entity entity : getAllEntities()) {
            if (entity instanceof Player || entity.isRemoved()) continue;
            if (entity.isPassenger()) entity.rideTick();
            else entity.tick();
        }
        sweepRemovedEntities();
    }

    // The block entities the client draws in the chunks within the radius of a chunk: its own, then those of the level it reads.
    public List<BlockEntity> blockEntitiesNear(ChunkPos centre, int radius) {
        Map<BlockPos, BlockEntity> shown = new LinkedHashMap<>();
        for (Level level : List.of(this, source))
            for (LevelChunk chunk : level.storedChunks())
                if (Math.max(Math.abs(chunk.getPos().x() - centre.x()), Math.abs(chunk.getPos().z() - centre.z())) <= radius)
                    chunk.getBlockEntities().forEach(shown::putIfAbsent);
        return List.copyOf(shown.values());
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}
