/*
 * Runs once per server tick for each verified player whose client accepts the map payload. Players
 * who cannot explore are dropped. Eligible players get their exploration loaded lazily. Every 20
 * game ticks it queues explored chunks of newly added claims and reveals tracked, loaded chunks
 * around the player, saving when any were added. Pending cells then go out at most 128 per tick.
 * The sessions, the failed set and the world id persist across ticks until disconnect or clear.
 */
package ru.elrirel.map;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

import ru.elrirel.land.LandService;
import ru.elrirel.network.TerritoryMapPayload;
import ru.elrirel.territory.TerritoryMap.Chunk;
import ru.elrirel.territory.TerritoryProtection;

import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;

/** Bounded lifecycle for each player's private exploration and claim cursor. */
public final class MapSynchronization {
	private final Map<UUID, Session> sessions = new HashMap<>();
	/**
	 * After an I/O error a player is skipped until disconnect or clear.
	 */
	private final Set<UUID> failed = new HashSet<>();
	private UUID world;

	/** Reveals explored chunks every 20 ticks and sends pending map cells to eligible overworld players. */
	public void tick(MinecraftServer server, Set<UUID> verifiedPlayers) {
		// Only a path holder, so it is rebuilt each tick without file access.
		var store = new ExplorationStore(
			server.getWorldPath(LevelResource.ROOT).resolve("elrirel/exploration")
		);
		for (var player : server.getPlayerList().getPlayers()) {
			var id = player.getUUID();
			if (!verifiedPlayers.contains(id) || !ServerPlayNetworking.canSend(
				player,
				TerritoryMapPayload.TYPE
			)) continue;
			if (!canExplore(player)) {
				// Sending the inactive payload only when a session existed tells the client once.
				// A later eligible tick reloads from disk.
				if (sessions.remove(id) != null)
					ServerPlayNetworking.send(player, new TerritoryMapPayload(true, false, List.of()));
				continue;
			}
			if (failed.contains(id)) continue;
			try {
				if (world == null)
					world = MapWorldIdentity.load(server.getWorldPath(LevelResource.ROOT));
				var session = sessions.get(id);
				if (session == null) {
					session = new Session(store.load(id));
					sessions.put(id, session);
					// Reset with no cells. The new session already queued every stored chunk, so
					// they stream out over the following ticks.
					ServerPlayNetworking.send(
						player,
						new TerritoryMapPayload(true, true, List.of(), world)
					);
				}
				if (server.overworld().getGameTime() % 20 == 0) {
					var claims = LandService.get(server).state().claims();
					// claimCount starts at 0, so a fresh session scans every existing claim.
					// Afterwards only indices from claimCount onward are treated as new.
					if (session.claimCount != claims.size()) {
						for (var index = session.claimCount; index < claims.size(); index++) {
							var plot = claims.get(index).plot();
							for (var localX = 0; localX < 2; localX++)
								for (var localZ = 0; localZ < 2; localZ++) {
									var changed = new Chunk(
										plot.x() * 2 + localX,
										plot.z() * 2 + localZ
									);
									// Only chunks the player has explored are queued, so claims
									// elsewhere are not shown.
									if (session.exploration.contains(changed)) session.pending.add(changed);
								}
						}
						session.claimCount = claims.size();
					}
					var center = player.chunkPosition();
					var added = session.exploration.exploreAround(
						new Chunk(center.x(), center.z()),
						(x, z) -> player.getChunkTrackingView().contains(x, z)
							&& player.level().getChunkSource().hasChunk(x, z)
					);
					// The file is rewritten only when the set actually grew.
					if (!added.isEmpty()) {
						store.save(id, session.exploration);
						session.pending.addAll(added);
					}
				}
				if (!session.pending.isEmpty()) {
					var cells = new ArrayList<MapCell>();
					// Caps each packet at 128 cells. Example: 300 pending cells take three ticks.
					while (!session.pending.isEmpty() && cells.size() < 128) {
						var chunk = session.pending.remove();
						var owner = TerritoryProtection.forServer(server).owner(chunk);
						// Names are sent only for owners who are online; otherwise it is empty,
						// which MapCell accepts.
						var onlineOwner = owner == null ? null : server.getPlayerList().getPlayer(owner);
						cells.add(new MapCell(
							chunk.x(),
							chunk.z(),
							owner,
							onlineOwner == null ? "" : onlineOwner.getGameProfile().name()
						));
					}
					// reset is false, so the client merges these cells.
					ServerPlayNetworking.send(player, new TerritoryMapPayload(false, true, cells, world));
				}
			} catch (IOException error) {
				sessions.remove(id);
				failed.add(id);
				ServerPlayNetworking.send(player, new TerritoryMapPayload(true, false, List.of()));
				player.sendSystemMessage(Component.literal(
					"Карта территорий временно недоступна. Сообщите администратору."
				));
				LoggerFactory.getLogger("elrirel")
					.error("Cannot load/save personal exploration for {}", id, error);
			}
		}
	}

	public void disconnect(UUID player) {
		sessions.remove(player);
		// Clearing the failure lets a reconnecting player retry loading.
		failed.remove(player);
	}

	public static boolean canExplore(ServerPlayer player) {
		// The PlayerAuth cast runs only when easyauth is loaded.
		var authenticated = !FabricLoader.getInstance().isModLoaded("easyauth")
			|| ((PlayerAuth) player).easyAuth$isAuthenticated();
		return authenticated && player.level().dimension().equals(Level.OVERWORLD);
	}

	public void clear() {
		sessions.clear();
		failed.clear();
		world = null;
	}

	private static final class Session {
		private final Exploration exploration;
		private final ArrayDeque<Chunk> pending;
		private int claimCount;

		private Session(Exploration exploration) {
			this.exploration = exploration;
			// Queuing the whole stored set first sends the client the complete known map.
			pending = new ArrayDeque<>(exploration.snapshot());
		}
	}
}
