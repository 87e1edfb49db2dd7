// Stand-in for Minecraft's ClientLevel: the client's copy of a level. It shows the blocks of the level it was
// made from (the server's level, read through, never copied) plus any blocks the client set itself, and that level's
// entities other than players (its block entities too, for drawing); it holds the entities the client added, and its
// own scoreboard.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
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

    // The entities the client draws: its own, then those of the level it reads, players aside.
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> shown = new ArrayList<>();
        getAllEntities().forEach(shown::add);
        for (Entity entity : source.getAllEntities()) if (!(entity instanceof Player)) shown.add(entity);
        return shown;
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
