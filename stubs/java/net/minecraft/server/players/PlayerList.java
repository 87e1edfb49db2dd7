// Stand-in for Minecraft's PlayerList: the players on the server, joining and leaving, saved and messaged.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

/**
 * Players are tracked only in memory here, with an in-memory operator set and data written through
 * PlayerDataStorage alone. Joining and leaving run through placeNewPlayer and remove.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final PlayerDataStorage playerIo;
    private final int maxPlayers;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo, int maxPlayers) {
        this.server = server;
        this.playerIo = playerIo;
        this.maxPlayers = maxPlayers;
    }

    // A player joins: saved data is read (or the world spawn used), the connection is made and gets the recipe book,
    // the player appears in its level, everyone is told, and the mods hear of it.
    public ServerGamePacketListenerImpl placeNewPlayer(ServerGamePacketListenerImpl.Remote remote, ServerPlayer player) {
        ServerPlayer existing = playersByUUID.get(player.getUUID());
        if (existing != null) existing.connection.disconnect(Component.translatable("multiplayer.disconnect.duplicate_login"));
        if (players.size() >= maxPlayers) {
            remote.disconnect(Component.translatable("multiplayer.disconnect.server_full"));
            return null;
        }
        Optional<CompoundTag> saved = playerIo.load(player);
        ServerLevel level = saved.flatMap(tag -> tag.getString("Dimension"))
                .map(id -> server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(id))))
                .orElse(server.overworld());
        if (level == null) level = server.overworld();
        player.setLevel(level);
        if (saved.isPresent()) {
            player.load(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), saved.get()));
        } else {
            LevelData.RespawnData spawn = server.overworld().getRespawnData();
            BlockPos pos = spawn.pos();
            player.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, spawn.yaw(), spawn.pitch());
        }
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(server, remote, player);
        player.connection = connection;
        remote.configure(connection);
        player.getRecipeBook().sendInitialRecipeBook(player);
        broadcastSystemMessage(Component.translatable("multiplayer.player.joined", player.getName()), false);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ServerPlayNetworking.getSender(player), server);
        return connection;
    }

    // A player leaves: saved, then taken out of its level and the list.
    public void remove(ServerPlayer player) {
        save(player);
        ServerLevel level = player.level();
        level.getWaypointManager().removePlayer(player);
        level.removePlayerImmediately(player);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) playersByUUID.remove(player.getUUID());
    }

    // After death: a new player object takes over the connection at the respawn position.
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        TeleportTransition transition = player.findRespawnPositionAndUseSpawnBlock(!keepAllPlayerData,
                TeleportTransition.PostTeleportTransition.DO_NOTHING);
        player.level().removePlayerImmediately(player);
        players.remove(player);
        ServerLevel level = transition.newLevel();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        fresh.setId(player.getId());
        fresh.restoreFrom(player, keepAllPlayerData);
        fresh.connection.player = fresh;
        Vec3 position = transition.position();
        fresh.snapTo(position.x, position.y, position.z, transition.yRot(), transition.xRot());
        if (transition.missingRespawnBlock() && player.getRespawnConfig() != null) {
            fresh.sendSystemMessage(Component.translatable("block.minecraft.spawn.not_valid"));
        }
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        level.addNewPlayer(fresh);
        transition.postTeleportTransition().onTransition(fresh);
        return fresh;
    }

    // Everyone is disconnected, as when the server stops.
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            player.connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
        }
    }

    /**
     * Only the player data file is written, whereas Minecraft's save also writes the player's
     * statistics and advancements.
     */
    protected void save(ServerPlayer player) {
        playerIo.save(player);
    }

    public void saveAll() {
        for (ServerPlayer player : List.copyOf(players)) save(player);
    }

    /**
     * Empty in this stub, whereas Minecraft's tick regularly sends the players' latency to every
     * client.
     */
    public void tick() {
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    // Sent to every player (and the server log).
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : List.copyOf(players)) player.sendSystemMessage(message, overlay);
    }

    // Operators run commands with every permission.
    public void op(UUID id) {
        ops.add(id);
    }

    public boolean isOp(UUID id) {
        return ops.contains(id);
    }
}
