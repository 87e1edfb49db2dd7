// Stand-in for Minecraft's MinecraftServer: owns the levels, the players, the commands and the tick loop.
// The host drives it: start() once, then tickServer(...) for each game tick, halt(...) to stop.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.phys.Vec3;

public abstract class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final Path worldFolder;
    private long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerDataStorage playerDataStorage;
    private final RecipeManager recipeManager = new RecipeManager();
    private PlayerList playerList;
    private Commands commands;
    private int tickCount;
    private boolean running;
    private boolean stopped;
    private boolean ticking;
    private boolean levelsLoaded;

    // Every 6000 ticks (five minutes) players and levels are written to the world folder.
    private static final int AUTOSAVE_INTERVAL = 6000;

    protected MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        this.seed = seed;
        this.playerDataStorage = new PlayerDataStorage(getWorldPath(LevelResource.PLAYER_DATA_DIR));
    }

    // The levels this server holds, made once the server starts.
    protected abstract void createLevels();

    protected abstract PlayerList createPlayerList();

    public abstract boolean isDedicatedServer();

    protected final void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    // Builds the commands, creates the levels and player list, and fires the start events in the game's order.
    public void start() {
        if (running || stopped) throw new IllegalStateException("Server already started");
        try {
            Files.createDirectories(worldFolder);
        } catch (IOException error) {
            throw new UncheckedIOException("Cannot create world folder " + worldFolder, error);
        }
        bootstrapRegistries();
        CompoundTag levelData = readLevelData();
        running = true;
        try {
            commands = new Commands(isDedicatedServer() ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
            recipeManager.loadFromClassPath(MinecraftServer.class.getClassLoader());
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
            createLevels();
            loadLevels(levelData);
            levelsLoaded = true;
            playerList = createPlayerList();
            LOGGER.info("Done! Levels: {}", levels.keySet().stream().map(key -> key.identifier().toString()).toList());
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        } catch (RuntimeException | Error crash) {
            LOGGER.error("Encountered an unexpected exception while starting", crash);
            running = false;
            stopServer();
            throw crash;
        }
    }

    // Fills the game's registries before anything runs, as the game's bootstrap does.
    private static void bootstrapRegistries() {
        BuiltInRegistries.BLOCK.size();
        BuiltInRegistries.FLUID.size();
        BuiltInRegistries.ITEM.size();
        BuiltInRegistries.BLOCK_ENTITY_TYPE.size();
        BuiltInRegistries.ENTITY_TYPE.size();
    }

    // One game tick: queued tasks, every level, then the end-of-tick event. An exception crashes the
    // server as in the game: it is logged, the server stops, and the exception goes on to the host.
    public void tickServer(BooleanSupplier haveTime) {
        if (!running) return;
        ticking = true;
        try {
            tickCount++;
            runAllTasks();
            tickChildren(haveTime);
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            runAllTasks();
            if (tickCount % AUTOSAVE_INTERVAL == 0) saveEverything();
        } catch (RuntimeException | Error crash) {
            LOGGER.error("Encountered an unexpected exception", crash);
            running = false;
            throw crash;
        } finally {
            ticking = false;
            if (!running) stopServer();
        }
    }

    /**
     * Unlike the game, whose tickChildren also runs functions, the network connection and other
     * tickables, this stub ticks only the levels and then the player list.
     */
    protected void tickChildren(BooleanSupplier haveTime) {
        for (ServerLevel level : List.copyOf(levels.values())) {
            level.tick(haveTime);
        }
        playerList.tick();
    }

    // Runs a task on the server's own thread, between ticks.
    public void execute(Runnable task) {
        tasks.add(task);
    }

    private void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    // Stops the server: at once, or after the tick in progress.
    public void halt(boolean waitForShutdown) {
        // The waitForShutdown argument is ignored in this stub; in the game, true makes the caller
        // wait for the server thread to finish stopping.
        running = false;
        if (!ticking) stopServer();
    }

    public boolean isRunning() {
        return running;
    }

    protected void stopServer() {
        if (stopped) return;
        stopped = true;
        running = false;
        LOGGER.info("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        if (playerList != null) {
            playerList.saveAll();
            playerList.removeAll();
        }
        runAllTasks();
        if (levelsLoaded) saveAllChunks();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    // Saving: level.dat holds the seed and each level's time and spawn; each level's set blocks and block
    // entities go to dimensions/<namespace>/<path>/chunks.dat.

    public void saveEverything() {
        if (playerList != null) playerList.saveAll();
        saveAllChunks();
    }

    public void saveAllChunks() {
        try {
            CompoundTag root = new CompoundTag();
            root.putLong("Seed", seed);
            CompoundTag dimensions = new CompoundTag();
            for (ServerLevel level : levels.values()) {
                CompoundTag data = new CompoundTag();
                data.putLong("GameTime", level.getGameTime());
                LevelData.RespawnData spawn = level.getRespawnData();
                data.putLong("SpawnPos", spawn.pos().asLong());
                data.putFloat("SpawnYaw", spawn.yaw());
                data.putFloat("SpawnPitch", spawn.pitch());
                dimensions.put(level.dimension().identifier().toString(), data);
                ListTag chunks = new ListTag();
                // The game stores chunks in region files. This stub instead writes every non-empty
                // stored chunk of a level into one compressed chunks.dat, rewritten whole on each
                // save.
                for (LevelChunk chunk : level.storedChunks()) {
                    if (!chunk.isEmpty()) chunks.add(SerializableChunkData.write(level, chunk));
                }
                CompoundTag file = new CompoundTag();
                file.put("Chunks", chunks);
                writeAtomically(levelFolder(level.dimension()).resolve("chunks.dat"), file);
            }
            root.put("Dimensions", dimensions);
            writeAtomically(getWorldPath(LevelResource.LEVEL_DATA_FILE), root);
        } catch (IOException error) {
            throw new UncheckedIOException("Cannot save the world to " + worldFolder, error);
        }
    }

    private Path levelFolder(ResourceKey<Level> dimension) {
        return worldFolder.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }

    private static void writeAtomically(Path file, CompoundTag tag) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        NbtIo.writeCompressed(tag, temp);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // A saved world keeps its own seed.
    private CompoundTag readLevelData() {
        Path file = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        if (!Files.isRegularFile(file)) return new CompoundTag();
        try {
            CompoundTag root = NbtIo.readCompressed(file);
            seed = root.getLongOr("Seed", seed);
            return root;
        } catch (IOException error) {
            throw new UncheckedIOException("Cannot read " + file, error);
        }
    }

    private void loadLevels(CompoundTag root) {
        CompoundTag dimensions = root.getCompoundOrEmpty("Dimensions");
        for (ServerLevel level : levels.values()) {
            Optional<CompoundTag> saved = dimensions.getCompound(level.dimension().identifier().toString());
            if (saved.isEmpty()) continue;
            CompoundTag data = saved.get();
            level.setGameTime(data.getLongOr("GameTime", 0L));
            if (data.contains("SpawnPos")) {
                level.setRespawnData(LevelData.RespawnData.of(level.dimension(), BlockPos.of(data.getLongOr("SpawnPos", 0L)),
                        data.getFloatOr("SpawnYaw", 0.0F), data.getFloatOr("SpawnPitch", 0.0F)));
            }
            Path chunksFile = levelFolder(level.dimension()).resolve("chunks.dat");
            if (!Files.isRegularFile(chunksFile)) continue;
            try {
                ListTag chunks = NbtIo.readCompressed(chunksFile).getListOrEmpty("Chunks");
                for (int i = 0; i < chunks.size(); i++) SerializableChunkData.read(level, chunks.getCompoundOrEmpty(i));
            } catch (IOException error) {
                throw new UncheckedIOException("Cannot read " + chunksFile, error);
            }
        }
    }

    // Levels

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public long getSeed() {
        return seed;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public PlayerDataStorage getPlayerDataStorage() {
        return playerDataStorage;
    }

    public int getTickCount() {
        return tickCount;
    }

    // Players, commands, recipes

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public Commands getCommands() {
        return commands;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.GLOBAL;
    }

    // As server.properties has it by default.
    public boolean isPvpAllowed() {
        return true;
    }

    // The console: runs commands with every permission in the overworld, and logs what they say.
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.atBottomCenterOf(level.getRespawnData().pos()), level,
                Commands.LEVEL_OWNERS, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
