/*
 * Sets up the mod's server side: it checks a version handshake with each joining client, routes
 * that client's network requests, and drives the per-tick work of the game services. A joining
 * player goes through two per-UUID stages. First they are held in `pending` with a deadline. They
 * move into `compatible` only after a matching hello packet. Every request handler and most tick
 * work skip players outside `compatible`. The disconnect and server-stop hooks clear this shared
 * state so no stale UUIDs carry over.
 */
package ru.elrirel;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.elrirel.auth.AuthSynchronization;
import ru.elrirel.economy.WalletService;
import ru.elrirel.expedition.ExpeditionService;
import ru.elrirel.friends.CommunityService;
import ru.elrirel.friends.FriendsService;
import ru.elrirel.friends.VisitsService;
import ru.elrirel.gameplay.PvpProtection;
import ru.elrirel.land.LandService;
import ru.elrirel.map.MapSynchronization;
import ru.elrirel.market.MarketService;
import ru.elrirel.network.AuthRequestPayload;
import ru.elrirel.network.AuthStatePayload;
import ru.elrirel.network.CommunityPayload;
import ru.elrirel.network.ExpeditionTargetPayload;
import ru.elrirel.network.FriendsActionPayload;
import ru.elrirel.network.FriendsPresencePayload;
import ru.elrirel.network.FriendsStatePayload;
import ru.elrirel.network.HelloPayload;
import ru.elrirel.network.JournalActionPayload;
import ru.elrirel.network.JournalPayload;
import ru.elrirel.network.LandMapRequestPayload;
import ru.elrirel.network.SkinActionPayload;
import ru.elrirel.network.SkinLibraryPayload;
import ru.elrirel.network.SkinUpdatePayload;
import ru.elrirel.network.TerritoryMapPayload;
import ru.elrirel.network.VisitStatePayload;
import ru.elrirel.railway.Railway;
import ru.elrirel.research.GuidanceService;
import ru.elrirel.research.JournalService;
import ru.elrirel.research.ResearchService;
import ru.elrirel.skin.SkinService;
import ru.elrirel.terminal.TerminalMenu;
import ru.elrirel.terminal.TerminalService;
import ru.elrirel.territory.TerritoryProtection;
import ru.elrirel.voice.ElrirelVoicePlugin;

public final class ElrirelMod implements ModInitializer {
	/**
	 * Must equal the protocol number the client sends in its hello packet, or the client is
	 * disconnected.
	 */
	public static final int PROTOCOL = 2;
	/**
	 * Read from the loaded metadata of the mod with id "elrirel"; if that container is absent,
	 * orElseThrow fails while the class is loading.
	 */
	public static final String VERSION = FabricLoader.getInstance().getModContainer("elrirel")
			.orElseThrow().getMetadata().getVersion().getFriendlyString();
	private static final Logger LOGGER = LoggerFactory.getLogger("elrirel");
	/**
	 * Maps each player who joined but has not yet sent an accepted hello to the overworld game
	 * time at which they get kicked.
	 */
	private final Map<UUID, Long> pending = new HashMap<>();
	/**
	 * Players whose hello matched both PROTOCOL and VERSION; incoming payloads from anyone else
	 * are ignored.
	 */
	private final Set<UUID> compatible = new HashSet<>();
	/**
	 * Per-player server tick before which another land map request is dropped.
	 */
	private final Map<UUID, Long> nextMapRequest = new HashMap<>();
	private final MapSynchronization maps = new MapSynchronization();
	private final AuthSynchronization auth = new AuthSynchronization();
	/**
	 * On a dedicated server the mod refuses to start unless the mod with id "easyauth" is loaded;
	 * other environment types skip this check.
	 */
	@Override public void onInitialize() {
		if (FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER
				&& !FabricLoader.getInstance().isModLoaded("easyauth"))
			throw new IllegalStateException("SECTOLCRAFT dedicated server requires EasyAuth; refusing unauthenticated startup");

		LandService.initialize();
		Railway.initialize();
		ExpeditionService.initialize();
		ResearchService.initialize();
		GuidanceService.initialize();
		JournalService.initialize();
		TerminalService.initialize();
		SkinService.initialize();
		FriendsService.initialize();
		VisitsService.initialize();
		WalletService.initialize();
		MarketService.initialize();
		TerritoryProtection.initialize();
		PvpProtection.initialize();

		// Payload types must be registered with their codecs before receivers are attached or
		// canSend checks are made; serverbound types travel from client to server, clientbound
		// types the other way.
		PayloadTypeRegistry.serverboundPlay().register(HelloPayload.TYPE, HelloPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(LandMapRequestPayload.TYPE, LandMapRequestPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(TerritoryMapPayload.TYPE, TerritoryMapPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(AuthRequestPayload.TYPE, AuthRequestPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(AuthStatePayload.TYPE, AuthStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ExpeditionTargetPayload.TYPE, ExpeditionTargetPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(JournalPayload.TYPE, JournalPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(JournalActionPayload.TYPE, JournalActionPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(SkinActionPayload.TYPE, SkinActionPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(SkinLibraryPayload.TYPE, SkinLibraryPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(SkinUpdatePayload.TYPE, SkinUpdatePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(FriendsActionPayload.TYPE, FriendsActionPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(FriendsStatePayload.TYPE, FriendsStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(FriendsPresencePayload.TYPE, FriendsPresencePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(VisitStatePayload.TYPE, VisitStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(CommunityPayload.TYPE, CommunityPayload.CODEC);
		// The auth policy check runs only on dedicated servers, after startup has completed.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> { if (server.isDedicatedServer()) AuthSynchronization.checkPolicy(); });

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			// canSend is true only for channels the client declared, so a client lacking any of
			// these nine clientbound types is turned away before the handshake starts.
			if (!ServerPlayNetworking.canSend(handler.player, TerritoryMapPayload.TYPE)
					|| !ServerPlayNetworking.canSend(handler.player, AuthStatePayload.TYPE)
					|| !ServerPlayNetworking.canSend(handler.player, ExpeditionTargetPayload.TYPE)
					|| !ServerPlayNetworking.canSend(handler.player, JournalPayload.TYPE)
					|| !ServerPlayNetworking.canSend(handler.player, SkinLibraryPayload.TYPE)
					|| !ServerPlayNetworking.canSend(handler.player, SkinUpdatePayload.TYPE)
					|| !ServerPlayNetworking.canSend(handler.player, FriendsStatePayload.TYPE)
					|| !ServerPlayNetworking.canSend(handler.player, FriendsPresencePayload.TYPE)
					|| !ServerPlayNetworking.canSend(handler.player, VisitStatePayload.TYPE)) {
				handler.disconnect(Component.literal("SECTOLCRAFT: install the project client pack and restart Minecraft."));
				return;
			}
			// The deadline is 200 game ticks after join; for example, a join at game time 5000
			// gives 5200, and the tick handler kicks the player once the overworld reaches that
			// time.
			pending.put(handler.player.getUUID(), server.overworld().getGameTime() + 200L);
		});
		ServerPlayNetworking.registerGlobalReceiver(HelloPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			// Hellos from players not in `pending` are ignored, including a second hello after
			// acceptance.
			if (!pending.containsKey(player.getUUID())) return;
			// Both the protocol number and the exact version string must match; any mismatch
			// disconnects immediately instead of waiting for the timeout.
			if (payload.protocol() == PROTOCOL && VERSION.equals(payload.version())) {
				pending.remove(player.getUUID());
				compatible.add(player.getUUID());
				player.sendSystemMessage(Component.literal("SECTOLCRAFT " + VERSION));
			} else {
				player.connection.disconnect(Component.literal(
						"SECTOLCRAFT: required version " + VERSION + ". Update the pack and restart Minecraft."));
			}
		});
		ServerPlayNetworking.registerGlobalReceiver(AuthRequestPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			if (!compatible.contains(player.getUUID())) return;
			// The server tick count is an int, so toUnsignedLong keeps the value non-negative even
			// after the counter wraps past Integer.MAX_VALUE.
			AuthStatePayload response = auth.submit(player, payload, Integer.toUnsignedLong(context.server().getTickCount()), true);
			// The reply is sent only if the player is still connected once submit returns.
			if (!player.hasDisconnected()) ServerPlayNetworking.send(player, response);
		});
		ServerPlayNetworking.registerGlobalReceiver(JournalActionPayload.TYPE, (payload, context) -> {
			if (compatible.contains(context.player().getUUID())) JournalService.handle(context.player(), payload);
		});
		ServerPlayNetworking.registerGlobalReceiver(LandMapRequestPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			// Map requests require both the completed handshake and a player that LandService
			// reports as authenticated.
			if (!compatible.contains(player.getUUID()) || !LandService.authenticated(player)) return;
			long tick = Integer.toUnsignedLong(context.server().getTickCount());
			// This limits each player to one request per 20 server ticks; with a request at tick
			// 1000, the next allowed tick is 1020, so a request at 1010 is dropped silently.
			if (tick < nextMapRequest.getOrDefault(player.getUUID(), 0L)) return;
			// The slot is used as soon as a request passes this check, even if the request is
			// later rejected.
			nextMapRequest.put(player.getUUID(), tick + 20L);
			// Purchases are handled only while the player's open container is a TerminalMenu;
			// otherwise the player just gets a notice.
			if (player.containerMenu instanceof TerminalMenu terminal) {
				try {
					LandService.get(context.server()).openFromTerminal(player, terminal, payload.plot());
				} catch (IllegalArgumentException rejected) {
					// A rejected plot returns the exception's message to the player as written.
					player.sendSystemMessage(Component.literal(rejected.getMessage()));
				} catch (IOException error) {
					// Read failures are logged with their stack trace, and the player gets a
					// generic "try later" message in Russian.
					LOGGER.warn("Cannot read exploration for map purchase", error);
					player.sendSystemMessage(Component.literal("История исследования временно недоступна. Попробуйте позже."));
				}
				return;
			}
			player.sendSystemMessage(Component.literal("Покупка земли доступна только через ваш терминал."));
		});
		ServerPlayNetworking.registerGlobalReceiver(SkinActionPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			if (!compatible.contains(player.getUUID())) return;
			SkinService.get(context.server()).handle(player, payload);
		});
		ServerPlayNetworking.registerGlobalReceiver(FriendsActionPayload.TYPE, (payload, context) -> {
			if (compatible.contains(context.player().getUUID())) FriendsService.get(context.server()).handle(context.player(), payload);
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// Cleanup runs for every disconnect, including players who never finished the
			// handshake.
			ElrirelVoicePlugin.revoke(handler.player);
			pending.remove(handler.player.getUUID());
			// `compatible` is updated before SkinService.disconnect below, so the set it receives
			// no longer contains the leaving player.
			compatible.remove(handler.player.getUUID());
			nextMapRequest.remove(handler.player.getUUID());
			maps.disconnect(handler.player.getUUID());
			JournalService.disconnect(handler.player.getUUID());
			auth.disconnect(handler.player.getUUID());
			SkinService.get(server).disconnect(handler.player.getUUID(), compatible);
			FriendsService.get(server).disconnect(handler.player.getUUID());
		});
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// The synchronizers and services below receive `compatible` so they can limit their
			// work to handshaken players.
			auth.tick(server, compatible);
			// Voice access is limited to handshaken, connected, authenticated players who are not
			// in the LOBBY dimension; the list is rebuilt every tick.
			ElrirelVoicePlugin.update(server.getPlayerList().getPlayers().stream().filter(player -> compatible.contains(player.getUUID())
					&& !player.hasDisconnected() && LandService.authenticated(player)
					&& !player.level().dimension().equals(LandService.LOBBY)).toList());
			maps.tick(server, compatible);
			SkinService.get(server).tick(compatible);
			FriendsService.get(server).tick(compatible);
			CommunityService.tick(server, compatible);
			// Продажи и журнал проверяются раз в 20 тиков.
			if (server.getTickCount() % 20 == 0) for (ServerPlayer candidate : server.getPlayerList().getPlayers()) {
				// Players who have not finished the handshake are skipped here.
				if (compatible.contains(candidate.getUUID())) MarketService.get(server).notifySales(candidate);
				if (compatible.contains(candidate.getUUID()) && ServerPlayNetworking.canSend(candidate, JournalPayload.TYPE))
					JournalService.send(candidate);
			}
			// Expiry uses overworld game time, the same clock used to set the deadline on join.
			long tick = server.overworld().getGameTime();
			// Expired entries are gathered into a list first, so `pending` is not changed while it
			// is being streamed.
			List<UUID> expired = pending.entrySet().stream()
					.filter(entry -> tick >= entry.getValue()).map(Map.Entry::getKey).toList();
			for (UUID id : expired) {
				pending.remove(id);
				// getPlayer returns null if the player already left; the entry is removed either
				// way.
				ServerPlayer player = server.getPlayerList().getPlayer(id);
				if (player != null) player.connection.disconnect(Component.literal(
						"SECTOLCRAFT: client handshake timed out. Update the pack."));
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			// Passing an empty set to the voice plugin clears voice access, and clearing every map
			// lets a later server start in the same process begin with no leftover players.
			ElrirelVoicePlugin.update(Set.of());
			pending.clear(); compatible.clear(); nextMapRequest.clear(); maps.clear(); JournalService.clear(); auth.clear();
		});
		LOGGER.info("SECTOLCRAFT {} initialized (protocol {})", VERSION, PROTOCOL);
	}
}
