/*
 * Keeps one skin service per running server, created at server start and removed at stop. Client
 * skin actions are gated by access checks and per-player tick cooldowns, then answered from the
 * SkinStore. An import validates a link, downloads the image on a two-thread pool, and finishes on
 * the server thread through server.execute. tick and disconnect track which players are visible,
 * swap current skins when a player first becomes visible, and send cleared payloads when they drop
 * out.
 */
package ru.elrirel.skin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

import ru.elrirel.friends.FriendsService;
import ru.elrirel.land.LandService;
import ru.elrirel.network.SkinActionPayload;
import ru.elrirel.network.SkinLibraryPayload;
import ru.elrirel.network.SkinUpdatePayload;
import ru.elrirel.terminal.TerminalMenu;

public final class SkinService {
	/**
	 * Path must be exactly /skin/ plus 16 hex digits, with an optional trailing slash; group 1 is
	 * that id.
	 */
	private static final Pattern PATH =
			Pattern.compile("/skin/([0-9a-fA-F]{16})/?");
	/**
	 * Used with matches(), so the whole host must fit: "en.namemc.com" and "pt-br.namemc.com"
	 * pass, while "a.namemc.com" (one-letter label) fails.
	 */
	private static final Pattern HOST =
			Pattern.compile("(?:www\\.|[a-z]{2,3}(?:-[a-z]{2})?\\.)?namemc\\.com",
					Pattern.CASE_INSENSITIVE);

	/**
	 * Keyed by object identity, so each server instance gets its own service.
	 */
	private static final Map<MinecraftServer, SkinService> SERVICES =
			new IdentityHashMap<>();
	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(12);
	/**
	 * Marker type that lets causedByInvalidImage tell image decoding failures apart from network
	 * or HTTP status failures.
	 */
	private static final class InvalidImageException extends CompletionException {
		private InvalidImageException(Throwable cause) {
			super(cause);
		}
	}

	private final MinecraftServer server;
	private final SkinStore store;
	/**
	 * Also used as the HttpClient executor, so the shutdownNow at server stop covers client async
	 * work as well as downloads.
	 */
	private final ExecutorService downloads =
			Executors.newFixedThreadPool(2,
					Thread.ofPlatform()
							.name("SECTOLCRAFTSkinDownload-", 0)
							.factory());
	/**
	 * With redirects never followed, a 3xx answer reaches download as a non-200 status and fails
	 * there.
	 */
	private final HttpClient http = HttpClient.newBuilder()
			.connectTimeout(CONNECT_TIMEOUT)
			.followRedirects(HttpClient.Redirect.NEVER)
			.executor(downloads)
			.build();
	/**
	 * Players with an import in flight; a false add means one is already running.
	 */
	private final Set<UUID> pending = new HashSet<>();
	/**
	 * Players already given the initial skin exchange; it is also the recipient set for broadcast.
	 */
	private final Set<UUID> visible = new HashSet<>();
	/**
	 * Server tick from which a player may next import or apply; both actions share this one
	 * deadline.
	 */
	private final Map<UUID, Long> nextAction = new HashMap<>();
	private final Map<UUID, Long> nextContactPreview = new HashMap<>();

	private SkinService(MinecraftServer server) throws IOException {
		this.server = server;
		// An IOException here reaches the SERVER_STARTING handler, which rethrows it unchecked.
		this.store = new SkinStore(server.getWorldPath(LevelResource.ROOT));
	}

	/**
	 * Must run before get can succeed, since only these hooks fill SERVICES.
	 */
	public static void initialize() {
		ServerLifecycleEvents.SERVER_STARTING.register(server -> {
			try {
				SERVICES.put(server, new SkinService(server));
			} catch (IOException error) {
				throw new UncheckedIOException("Cannot load player skins", error);
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			SkinService service = SERVICES.remove(server);
			if (service != null) {
				service.downloads.shutdownNow();
			}
		});
	}

	/**
	 * Throws before SERVER_STARTING has created the service and after SERVER_STOPPED has removed
	 * it.
	 */
	public static SkinService get(MinecraftServer server) {
		SkinService service = SERVICES.get(server);
		if (service == null) {
			throw new IllegalStateException("Skin service not initialized");
		}
		return service;
	}

	/**
	 * CONTACT is gated by the friends menu instead of the terminal; every other action needs
	 * available() and otherwise gets an UNAVAILABLE reply.
	 */
	public void handle(ServerPlayer player, SkinActionPayload request) {
		if (request.action() == SkinActionPayload.Action.CONTACT) {
			if (FriendsService.available(
					player, player.containerMenu.containerId
			)) {
				sendContactPreview(player, request.value());
			}
			return;
		}
		if (!available(player)) {
			sendLibrary(player, request.requestId(),
					SkinLibraryPayload.Status.UNAVAILABLE, "");
			return;
		}
		switch (request.action()) {
			case OPEN -> sendLibrary(player, request.requestId(),
					SkinLibraryPayload.Status.READY, selectedId(player));
			case IMPORT -> importSkin(player, request);
			case APPLY -> apply(player, request);
			case CONTACT -> sendContactPreview(player, request.value());
		}
	}

	private void sendContactPreview(ServerPlayer recipient, String value) {
		// A malformed value makes UUID.fromString throw, and the exception leaves this method.
		UUID target = UUID.fromString(value);
		if (!FriendsService.get(server).isContact(recipient.getUUID(), target)) {
			return;
		}
		// Read as unsigned, so an int counter that has wrapped negative becomes a large value and
		// does not fall below stored deadlines.
		long tick = Integer.toUnsignedLong(server.getTickCount());
		if (tick < nextContactPreview.getOrDefault(recipient.getUUID(), 0L)) {
			return;
		}
		// At most one preview every 3 ticks: one at tick 50 sets 53, so a request at 52 is dropped
		// with no reply.
		nextContactPreview.put(recipient.getUUID(), tick + 3);
		sendUpdate(recipient, target);
	}

	private void importSkin(ServerPlayer player, SkinActionPayload request) {
		long tick = Integer.toUnsignedLong(server.getTickCount());
		// The cooldown is set before URL validation, so a rejected link still costs 40 ticks; each
		// later early return removes the pending entry so later imports are not blocked.
		if (tick < nextAction.getOrDefault(player.getUUID(), 0L)
				|| !pending.add(player.getUUID())) {
			sendLibrary(player, request.requestId(),
					SkinLibraryPayload.Status.BUSY, "");
			return;
		}
		nextAction.put(player.getUUID(), tick + 40);
		String source;
		try {
			source = sourceId(request.value());
		} catch (IllegalArgumentException rejected) {
			pending.remove(player.getUUID());
			sendLibrary(player, request.requestId(),
					SkinLibraryPayload.Status.INVALID_URL, "");
			return;
		}
		// Checked before downloading; store.add can still report LimitReachedException once the
		// image arrives, and that case is handled separately.
		if (store.count(player.getUUID()) >= SkinLibraryPayload.MAX_SKINS) {
			pending.remove(player.getUUID());
			sendLibrary(player, request.requestId(),
					SkinLibraryPayload.Status.LIMIT, "");
			return;
		}
		sendLibrary(player, request.requestId(),
				SkinLibraryPayload.Status.LOADING, "");
		// Only the UUID is captured, because the player may leave during the download; the
		// callback looks the player up again.
		UUID id = player.getUUID();
		download(source).whenComplete((image, failure) -> server.execute(() -> {
			// Cleared first, so the flag is released even when the reply is skipped below.
			pending.remove(id);
			ServerPlayer current = server.getPlayerList().getPlayer(id);
			// If the player left or closed the terminal, the downloaded image is discarded with no
			// reply.
			if (current == null || current.hasDisconnected() || !available(current)) {
				return;
			}
			if (failure != null) {
				sendLibrary(current, request.requestId(),
						causedByInvalidImage(failure)
								? SkinLibraryPayload.Status.INVALID_IMAGE
								: SkinLibraryPayload.Status.DOWNLOAD_FAILED,
						"");
				return;
			}
			try {
				SkinStore.SavedSkin added = store.add(id, source, image);
				sendLibrary(current, request.requestId(),
						SkinLibraryPayload.Status.ADDED, added.id());
			} catch (SkinStore.LimitReachedException error) {
				sendLibrary(current, request.requestId(),
						SkinLibraryPayload.Status.LIMIT, "");
			} catch (IOException | RuntimeException error) {
				LoggerFactory.getLogger("elrirel")
						.error("Cannot save imported skin for {}", id, error);
				sendLibrary(current, request.requestId(),
						SkinLibraryPayload.Status.SAVE_FAILED, "");
			}
		}));
	}

	/**
	 * Cooldown is 10 ticks and shared with import: after an import at tick 100, apply is BUSY
	 * until tick 140.
	 */
	private void apply(ServerPlayer player, SkinActionPayload request) {
		long tick = Integer.toUnsignedLong(server.getTickCount());
		if (tick < nextAction.getOrDefault(player.getUUID(), 0L)) {
			sendLibrary(player, request.requestId(),
					SkinLibraryPayload.Status.BUSY, request.value());
			return;
		}
		nextAction.put(player.getUUID(), tick + 10);
		try {
			store.apply(player.getUUID(), request.value());
			sendLibrary(player, request.requestId(),
					SkinLibraryPayload.Status.APPLIED, request.value());
			// Only after a successful store.apply, so visible players never receive a skin the
			// store did not accept.
			broadcast(player.getUUID());
		} catch (SkinStore.SkinNotFoundException error) {
			sendLibrary(player, request.requestId(),
					SkinLibraryPayload.Status.NOT_FOUND, "");
		} catch (IOException | RuntimeException error) {
			LoggerFactory.getLogger("elrirel")
					.error("Cannot apply skin for {}", player.getUUID(), error);
			sendLibrary(player, request.requestId(),
					SkinLibraryPayload.Status.SAVE_FAILED, "");
		}
	}

	/**
	 * compatible holds the UUIDs of clients able to take skin payloads. A player joins visible on
	 * the first tick they pass all checks. They then receive the skins of all visible recipients,
	 * their own included, and each other recipient receives theirs. A player not yet reached in
	 * this loop is not a recipient yet; the pair is exchanged when that player's own turn comes.
	 */
	public void tick(Set<UUID> compatible) {
		Set<UUID> online = new HashSet<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			UUID id = player.getUUID();
			if (!compatible.contains(id) || !LandService.authenticated(player)
					|| !ServerPlayNetworking.canSend(player,
					SkinUpdatePayload.TYPE)) {
				continue;
			}
			online.add(id);
			if (!visible.add(id)) {
				continue;
			}
			for (ServerPlayer other : server.getPlayerList().getPlayers()) {
				if (!onlineRecipient(other, compatible)) {
					continue;
				}
				sendUpdate(player, other.getUUID());
				// The newcomer is already in visible, so they appear as their own recipient; this
				// check stops their own skin being sent twice.
				if (!other.getUUID().equals(id)) {
					sendUpdate(other, id);
				}
			}
		}
		// Iterates over a copy because entries are removed while looping.
		for (UUID id : Set.copyOf(visible)) {
			if (!online.contains(id)) {
				visible.remove(id);
				broadcastCleared(id, compatible);
			}
		}
	}

	/**
	 * Drops all per-player state; the cleared broadcast goes out only if the player was visible.
	 */
	public void disconnect(UUID player, Set<UUID> compatible) {
		pending.remove(player);
		nextAction.remove(player);
		nextContactPreview.remove(player);
		if (visible.remove(player)) {
			broadcastCleared(player, compatible);
		}
	}

	private boolean onlineRecipient(ServerPlayer player, Set<UUID> compatible) {
		return visible.contains(player.getUUID())
				&& compatible.contains(player.getUUID())
				&& ServerPlayNetworking.canSend(player, SkinUpdatePayload.TYPE);
	}

	/**
	 * Unlike onlineRecipient, this does not check compatible; visibility and canSend decide.
	 */
	private void broadcast(UUID player) {
		for (ServerPlayer recipient : server.getPlayerList().getPlayers()) {
			if (visible.contains(recipient.getUUID())
					&& ServerPlayNetworking.canSend(
					recipient, SkinUpdatePayload.TYPE
			)) {
				sendUpdate(recipient, player);
			}
		}
	}

	private void broadcastCleared(UUID player, Set<UUID> compatible) {
		// Sent to every compatible receiver, not just visible ones.
		SkinUpdatePayload cleared =
				new SkinUpdatePayload(player, false, "", false, new byte[0]);
		for (ServerPlayer recipient : server.getPlayerList().getPlayers()) {
			if (compatible.contains(recipient.getUUID())
					&& ServerPlayNetworking.canSend(
					recipient, SkinUpdatePayload.TYPE)) {
				ServerPlayNetworking.send(recipient, cleared);
			}
		}
	}

	private void sendUpdate(ServerPlayer recipient, UUID player) {
		try {
			// No selection and a read failure both send an empty payload, so the recipient drops
			// the skin instead of keeping an old one.
			SkinStore.SavedSkin selected = store.selected(player);
			ServerPlayNetworking.send(recipient,
					selected == null
							? new SkinUpdatePayload(
							player, false, "", false, new byte[0]
					)
							: new SkinUpdatePayload(player, true,
							selected.id(), selected.slim(),
							selected.image()));
		} catch (IOException | RuntimeException error) {
			LoggerFactory.getLogger("elrirel")
					.error("Cannot read active skin for {}", player, error);
			ServerPlayNetworking.send(recipient,
					new SkinUpdatePayload(player, false, "", false, new byte[0]));
		}
	}

	private void sendLibrary(ServerPlayer player, int request,
			SkinLibraryPayload.Status status, String focus) {
		// Skipped silently if the client cannot receive library payloads.
		if (!ServerPlayNetworking.canSend(player, SkinLibraryPayload.TYPE)) {
			return;
		}
		try {
			List<SkinLibraryPayload.Entry> skins = store.list(player.getUUID()).stream()
					.map(skin -> new SkinLibraryPayload.Entry(
							skin.id(), skin.slim(), skin.image()
					))
					.toList();
			String selected = selectedId(player);
			// Focus survives only if empty or matching a listed id, so a BUSY reply for an unknown
			// id carries an empty focus.
			String validFocus = focus.isEmpty()
					|| skins.stream().anyMatch(skin -> skin.id().equals(focus))
					? focus
					: "";
			ServerPlayNetworking.send(player,
					new SkinLibraryPayload(request, status, selected,
							validFocus, skins));
		} catch (IOException | RuntimeException error) {
			LoggerFactory.getLogger("elrirel")
					.error("Cannot read skin library for {}", player.getUUID(), error);
			// On a read failure the reply becomes SAVE_FAILED with an empty list, whatever status
			// was requested.
			ServerPlayNetworking.send(player,
					new SkinLibraryPayload(request,
							SkinLibraryPayload.Status.SAVE_FAILED,
							"", "", List.of()));
		}
	}

	private String selectedId(ServerPlayer player) {
		try {
			// An IOException reads as no selection; a RuntimeException still propagates to the
			// caller.
			SkinStore.SavedSkin selected = store.selected(player.getUUID());
			return selected == null ? "" : selected.id();
		} catch (IOException error) {
			return "";
		}
	}

	private boolean available(ServerPlayer player) {
		return LandService.authenticated(player)
				&& player.containerMenu instanceof TerminalMenu menu
				&& menu.stillValid(player);
	}

	private CompletableFuture<byte[]> download(String source) {
		// The base can be overridden by the elrirel.skinImages system property; source is the
		// 16-hex id from sourceId.
		URI uri = URI.create(System.getProperty("elrirel.skinImages", "https://s.namemc.com/i/") + source + ".png");
		HttpRequest request = HttpRequest.newBuilder(uri)
				.timeout(REQUEST_TIMEOUT)
				.header("Accept", "image/png")
				.header("User-Agent", "SECTOLCRAFT/0.3 skin importer")
				.GET()
				.build();
		return http.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
				.thenApply(response -> {
					if (response.statusCode() != 200) {
						throw new CompletionException(new IOException("NameMC HTTP status"));
					}
					try (InputStream input = response.body()) {
						// Reads at most 65537 bytes and leaves the rest of the body unread;
						// prepareImage sees only that prefix.
						byte[] bytes = input.readNBytes(65537);
						try {
							return SkinStore.prepareImage(bytes);
						} catch (IOException invalid) {
							// This is a CompletionException, not an IOException, so the enclosing
							// catch does not wrap it again.
							throw new InvalidImageException(invalid);
						}
					} catch (IOException error) {
						throw new CompletionException(error);
					}
				});
	}

	static String sourceId(String text) {
		URI uri;
		try {
			uri = URI.create(text.trim());
		} catch (RuntimeException error) {
			throw new IllegalArgumentException("Invalid skin URL", error);
		}
		String host = uri.getHost();
		if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
				|| !HOST.matcher(host).matches() || uri.getPort() != -1
				|| uri.getUserInfo() != null || uri.getQuery() != null
				|| uri.getFragment() != null) {
			throw new IllegalArgumentException(
					"Only NameMC HTTPS skin links are accepted");
		}
		Matcher match = PATH.matcher(uri.getPath());
		if (!match.matches()) {
			throw new IllegalArgumentException("Invalid NameMC skin path");
		}
		return match.group(1).toLowerCase(Locale.ROOT);
	}

	private static boolean causedByInvalidImage(Throwable error) {
		// Walks the whole cause chain, so the marker is found however deeply it is wrapped; the
		// self-cause check stops a loop.
		for (Throwable current = error; current != null && current != current.getCause();
				current = current.getCause()) {
			if (current instanceof InvalidImageException) {
				return true;
			}
		}
		return false;
	}
}
