/*
 * Keeps one friends service per running server, created at server start from a store in the world
 * folder and dropped when the server stops. Client actions arrive through handle, which applies
 * them via perform, records the player's screen view and replies with a state snapshot; a presence
 * broadcast follows. The per-tick call records which players are compatible and online,
 * rebroadcasts friend positions on change or once per second, and refreshes open views. Static
 * checks read the same per-server state for other systems.
 */
package ru.elrirel.friends;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.waypoints.WaypointTransmitter;

import org.slf4j.LoggerFactory;

import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;
import ru.elrirel.network.FriendsActionPayload;
import ru.elrirel.network.FriendsPresencePayload;
import ru.elrirel.network.FriendsStatePayload;
import ru.elrirel.terminal.TerminalMenu;

import xyz.nikitacartes.easyauth.EasyAuth;
import xyz.nikitacartes.easyauth.storage.PlayerEntryV1;

public final class FriendsService {
    /**
     * Keyed by server identity and filled on SERVER_STARTING, then cleared on SERVER_STOPPED, so
     * lookups outside that span return null.
     */
    private static final Map<MinecraftServer, FriendsService> SERVICES = new IdentityHashMap<>();
    private final MinecraftServer server;
    private final FriendsStore store;
    /**
     * Last state of a player's friends screen: container id, selected contact and region page.
     */
    private record View(int menu, UUID selected, int page) {}
    /**
     * Earliest unsigned tick at which each player may act again.
     */
    private final Map<UUID, Long> nextAction = new HashMap<>();
    private final Map<UUID, View> views = new HashMap<>();
    /**
     * Replaced each tick with an immutable copy of the verified set; read by canLocate and
     * publishPresence.
     */
    private Set<UUID> compatible = Set.of();
    /**
     * Players seen as verified, authenticated and connected on the previous tick, used to detect
     * joins and leaves.
     */
    private Set<UUID> online = Set.of();

    private FriendsService(MinecraftServer server) throws IOException {
        this.server = server; store = new FriendsStore(server.getWorldPath(LevelResource.ROOT));
    }

    public static void initialize() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // If the store fails to load, the error is rethrown unchecked and no service is
            // registered for that server.
            try { SERVICES.put(server, new FriendsService(server)); }
            catch (IOException e) { throw new UncheckedIOException("Cannot load friends", e); }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(SERVICES::remove);
    }

    public static FriendsService get(MinecraftServer server) {
        FriendsService service = SERVICES.get(server);
        // Throws rather than returning null, so callers must run between server start and stop;
        // the static helpers read SERVICES directly and return false instead.
        if (service == null) throw new IllegalStateException("Friends service not initialized");
        return service;
    }

    public FriendsStore store() { return store; }

    /** Whether the viewer may locate the source: both compatible and authenticated friends in the same level outside the lobby. */
    public static boolean canLocate(ServerPlayer viewer, WaypointTransmitter source) {
        // Only another player can qualify; any other waypoint source, or the viewer itself, is
        // rejected.
        if (!(source instanceof ServerPlayer friend) || viewer == friend) return false;
        FriendsService service = SERVICES.get(viewer.level().getServer());
        return service != null && service.compatible.contains(viewer.getUUID()) && service.compatible.contains(friend.getUUID())
                && !viewer.hasDisconnected() && !friend.hasDisconnected()
                && LandService.authenticated(viewer) && LandService.authenticated(friend)
                && viewer.level() == friend.level() && !viewer.level().dimension().equals(LandService.LOBBY)
                && service.store.friends(viewer.getUUID(), friend.getUUID());
    }

    public boolean isContact(UUID actor, UUID target) {
        FriendsStore.Profile profile = store.profile(actor);
        // True when the target already has any relation with the actor: friend, a pending request
        // in either direction, or blocked. A missing actor profile gives false.
        return profile != null && (profile.friends().containsKey(target) || profile.incoming().contains(target)
                || profile.blocked().contains(target) || store.outgoing(actor).contains(target));
    }

    public static boolean canBuild(ServerPlayer player, Level level, BlockPos pos) {
        // Friend permissions apply only in the overworld while land data is usable; an unclaimed
        // position also gives false, because a null claim fails the final check.
        if (!level.dimension().equals(Level.OVERWORLD) || !LandService.authenticated(player)
                || LandService.failed(player.level().getServer())) return false;
        FriendsService service = SERVICES.get(player.level().getServer());
        if (service == null) return false;
        LandState.Claim claim = LandService.get(service.server).state().claim(Plot.containing(pos.getX(), pos.getZ()));
        // Access is looked up by claim owner, builder and the claim's region, so it is granted per
        // region rather than per plot.
        return claim != null && service.store.canBuild(claim.owner(), player.getUUID(), claim.region());
    }

    public void handle(ServerPlayer player, FriendsActionPayload request) {
        // CLOSE skips perform, its cooldown and the reply; it only forgets the stored view.
        if (request.action() == FriendsActionPayload.Action.CLOSE) {
            views.remove(player.getUUID());
            return;
        }
        String result;
        // An IllegalArgumentException carries a player-facing message that becomes the reply. Any
        // other failure is logged and replaced with a generic save-failure message.
        try { result = perform(player, request); }
        catch (IllegalArgumentException rejected) { result = rejected.getMessage(); }
        catch (IOException | RuntimeException error) {
            // Only the exception class name is logged.
            LoggerFactory.getLogger("elrirel").error("Cannot save friends operation ({})", error.getClass().getSimpleName());
            result = "Не удалось сохранить. Попробуйте позже";
        }
        if (ServerPlayNetworking.canSend(player, FriendsStatePayload.TYPE)) {
            ServerPlayNetworking.send(player, snapshot(player, request.requestId(), request.menuId(), result));
        }
        // Visit actions pass their result text to the visits publisher; every other action
        // publishes an empty message.
        VisitsService.get(server).publish(player, request.action().name().startsWith("VISIT_") ? result : "", false);
        // Every handled action rebroadcasts presence, so relationship changes reach compatible
        // players without waiting for the next second.
        publishPresence();
    }

    public String perform(ServerPlayer player, FriendsActionPayload request) throws IOException {
        // The screen named by the request must still be open and usable; see available.
        if (!available(player, request.menuId())) throw new IllegalArgumentException("Откройте друзей заново");
        UUID actor = player.getUUID(), target = request.target();
        // The int tick count is read as unsigned, so values past Integer.MAX_VALUE stay ordered
        // instead of turning negative.
        long tick = Integer.toUnsignedLong(server.getTickCount());
        if (tick < nextAction.getOrDefault(actor, 0L)) throw new IllegalArgumentException("Подождите немного");
        // The cooldown is set before the action runs, so a failed action still uses it up. For
        // example, an INVITE at tick 100 blocks the player until tick 104, and an OPEN until 102.
        nextAction.put(actor, tick + (request.action() == FriendsActionPayload.Action.OPEN ? 2 : 4));
        // The actor's current name is stored on every accepted request, so name lookups in resolve
        // can find them later.
        store.remember(actor, player.getGameProfile().name());
        String message = switch (request.action()) {
            case CLOSE,OPEN -> "";
            case INVITE -> {
                // INVITE ignores the request's target id and resolves the typed name instead; the
                // resolved id becomes the view's selection.
                target = resolve(request.name());
                store.invite(actor, target, System.currentTimeMillis());
                yield "Заявка отправлена";
            }
            case ACCEPT -> { store.accept(actor, target); yield "Теперь вы друзья"; }
            case REMOVE -> { store.remove(actor, target, false); yield "Удалено. Разрешения отозваны"; }
            case BLOCK -> { store.remove(actor, target, true); yield "Игрок заблокирован"; }
            case UNBLOCK -> { store.unblock(actor, target); yield "Блокировка снята. Доступ не восстановлен"; }
            // SHARE changes nothing, because map visibility depends only on friendship, as
            // canLocate and canSeePosition check.
            case SHARE -> "Друзья видны на карте автоматически";
            case BUILD -> {
                // Build access is edited only from an open terminal, and only for a region in
                // which the actor owns at least one claim.
                if (!(player.containerMenu instanceof TerminalMenu)) throw new IllegalArgumentException("Строительство настраивается в своём терминале");
                boolean owns = LandService.get(server).state().claims().stream().anyMatch(c -> c.owner().equals(actor) && c.region().equals(request.region()));
                if (!owns) throw new IllegalArgumentException("Этот регион вам не принадлежит");
                store.access(actor, target, request.region(), request.enabled());
                yield "Разрешение на строительство обновлено";
            }
            case VISIT_INVITE,VISIT_ACCEPT,VISIT_DECLINE,VISIT_CANCEL,VISIT_RETURN ->
                VisitsService.get(server).perform(player, request);
        };
        // The view is updated only after the action succeeds; a rejected action keeps the previous
        // selection and page.
        views.put(actor, new View(request.menuId(), target, request.page()));
        return message;
    }

    /** Finds a player's id by name; with EasyAuth loaded only registered accounts are accepted. */
    private UUID resolve(String name) throws IOException {
        if (FabricLoader.getInstance().isModLoaded("easyauth")) {
            PlayerEntryV1 entry = EasyAuth.DB.getUserData(name);
            // A name is accepted only if it has a stored, non-empty password.
            if (entry == null || entry.password == null || entry.password.isEmpty()) throw new IllegalArgumentException("Зарегистрированный игрок не найден");
            // The id is the forced UUID when one is set; otherwise it is the offline-mode UUID of
            // the stored username.
            UUID id = entry.forcedUuid == null || entry.forcedUuid.isEmpty()
                    ? UUIDUtil.createOfflinePlayerUUID(entry.username) : UUID.fromString(entry.forcedUuid);
            Optional<ServerPlayer> active = server.getPlayerList().getPlayers().stream()
                    .filter(p -> p.getGameProfile().name().equalsIgnoreCase(entry.username) && LandService.authenticated(p)).findFirst();
            // An authenticated online player whose name matches, ignoring case, overrides that id.
            if (active.isPresent()) id = active.get().getUUID();
            store.remember(id, entry.username);
            return id;
        }
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        // Without EasyAuth, a name that is offline or unauthenticated falls back to the first
        // stored player whose remembered name matches, ignoring case.
        if (player == null || !LandService.authenticated(player)) {
            return store.players().entrySet().stream().filter(e -> e.getValue().name().equalsIgnoreCase(name))
                    .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new IllegalArgumentException("Игрок не найден"));
        }
        store.remember(player.getUUID(), player.getGameProfile().name());
        return player.getUUID();
    }

    public static boolean available(ServerPlayer player, int menuId) {
        // Players who are dead, spectating, disconnected, unauthenticated or in the lobby cannot
        // use friends, nor can anyone while land data has failed.
        if (!LandService.authenticated(player) || !player.isAlive() || player.isSpectator() || player.hasDisconnected()
                || LandService.failed(player.level().getServer()) || player.level().dimension().equals(LandService.LOBBY)) return false;
        // menuId 0 means the player's own inventory screen; any other id must match the open
        // terminal's container, and that terminal must still be valid.
        return player.containerMenu instanceof TerminalMenu menu && menu.containerId == menuId && menu.stillValid(player)
                || (menuId == 0 && player.containerMenu == player.inventoryMenu);
    }

    public FriendsStatePayload snapshot(ServerPlayer player, int request, int menuId, String message) {
        List<FriendsStatePayload.Contact> contacts = new ArrayList<>();
        UUID id = player.getUUID();
        FriendsStore.Profile profile = store.profile(id);
        View view = views.getOrDefault(id, new View(menuId, FriendsActionPayload.NONE, 0));
        // An unusable screen or a missing profile yields an empty state with one page that carries
        // only the message.
        if (!available(player, menuId) || profile == null) return new FriendsStatePayload(request, menuId, message, FriendsActionPayload.NONE, List.of(), List.of(), 0, 1);
        profile.friends().keySet().forEach(peer -> contact(contacts, peer, FriendsStatePayload.Kind.FRIEND, true));
        profile.incoming().forEach(peer -> contact(contacts, peer, FriendsStatePayload.Kind.INCOMING, false));
        store.outgoing(id).forEach(peer -> contact(contacts, peer, FriendsStatePayload.Kind.OUTGOING, false));
        profile.blocked().forEach(peer -> contact(contacts, peer, FriendsStatePayload.Kind.BLOCKED, false));
        // Contacts are ordered by kind in enum declaration order, then by name in case-sensitive
        // String order.
        contacts.sort(Comparator.comparing(FriendsStatePayload.Contact::kind).thenComparing(FriendsStatePayload.Contact::name));
        LinkedHashMap<UUID, List<LandState.Claim>> grouped = new LinkedHashMap<>();
        // Regions are listed only inside a terminal with a current friend selected; otherwise
        // grouped stays empty and one empty page is sent.
        if (player.containerMenu instanceof TerminalMenu && store.friends(id, view.selected)) {
            LandService.get(server).state().claims().stream()
                    .filter(c -> c.owner().equals(id))
                    .sorted(Comparator.comparingInt((LandState.Claim c) -> c.plot().x()).thenComparingInt(c -> c.plot().z()))
                    .forEach(c -> grouped.computeIfAbsent(c.region(), ignored -> new ArrayList<>()).add(c));
        }
        // Eight regions fit on a page, rounded up, with at least one page: 17 regions give
        // (17+7)/8 = 3 pages, and 0 regions give 1.
        int pages = Math.max(1, (grouped.size() + 7) / 8);
        // A stored page past the end is clamped. For example, page 5 with 3 pages shows page 2,
        // which skips 16 regions and lists the 17th.
        int page = Math.min(view.page, pages - 1);
        List<FriendsStatePayload.Region> regions = grouped.entrySet().stream().skip(page * 8L).limit(8L)
                .map(e -> {
                    Plot plot = e.getValue().getFirst().plot();
                    // Each region is placed at its first plot's corner in blocks plus 16 on both
                    // axes, with a flag showing whether the selected friend may build there.
                    return new FriendsStatePayload.Region(e.getKey(), plot.x() * Plot.SIZE + 16, plot.z() * Plot.SIZE + 16,
                            e.getValue().size(), store.canBuild(id, view.selected, e.getKey()));
                }).toList();
        return new FriendsStatePayload(request, menuId, message, view.selected, contacts, regions, page, pages);
    }

    private void contact(List<FriendsStatePayload.Contact> result, UUID id, FriendsStatePayload.Kind kind, boolean sharing) {
        FriendsStore.Profile profile = store.profile(id);
        // Peers without a stored profile are left out of the list.
        if (profile == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        // The online flag is set only for friends who are connected, authenticated and outside the
        // lobby; the sharing flag is true only for friends.
        result.add(new FriendsStatePayload.Contact(id, profile.name(), kind,
                kind == FriendsStatePayload.Kind.FRIEND && player != null && !player.hasDisconnected()
                        && LandService.authenticated(player) && !player.level().dimension().equals(LandService.LOBBY), sharing));
    }

    public FriendsPresencePayload presence(ServerPlayer recipient, Set<UUID> verified) {
        FriendsStore.Profile profile = store.profile(recipient.getUUID());
        if (profile == null || !verified.contains(recipient.getUUID()) || !LandService.authenticated(recipient) || recipient.hasDisconnected()
                || recipient.level().dimension().equals(LandService.LOBBY)) return new FriendsPresencePayload(0, List.of());
        List<FriendsPresencePayload.Point> points = new ArrayList<>();
        // Positions are sent only in the overworld; in other dimensions the payload still carries
        // the pending request count.
        if (recipient.level().dimension().equals(Level.OVERWORLD)) {
            for (UUID peer : profile.friends().keySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(peer);
                if (player != null && canSeePosition(recipient, player, verified)) {
                    // Only block X and Z are sent; height is not included.
                    points.add(new FriendsPresencePayload.Point(peer, player.getGameProfile().name(), player.getBlockX(), player.getBlockZ()));
                }
            }
        }
        return new FriendsPresencePayload(profile.incoming().size(), points);
    }

    public boolean canSeePosition(ServerPlayer viewer, ServerPlayer source, Set<UUID> verified) {
        return verified.contains(viewer.getUUID()) && verified.contains(source.getUUID()) && !viewer.hasDisconnected() && !source.hasDisconnected()
                && source.isAlive() && LandService.authenticated(viewer) && LandService.authenticated(source)
                && viewer.level().dimension().equals(Level.OVERWORLD) && source.level().dimension().equals(Level.OVERWORLD)
                && store.friends(source.getUUID(), viewer.getUUID());
    }

    public void tick(Set<UUID> verified) {
        // Visits are advanced first, using wall-clock milliseconds rather than ticks.
        VisitsService.get(server).tick(System.currentTimeMillis());
        // Because compatible is replaced every tick, a player who drops out of verified loses
        // locate and presence eligibility on the next tick.
        compatible = Set.copyOf(verified);
        HashSet<UUID> now = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (verified.contains(player.getUUID()) && LandService.authenticated(player) && !player.hasDisconnected()) {
                now.add(player.getUUID());
                if (!online.contains(player.getUUID())) {
                    // Names are stored once per arrival in the online set rather than every tick;
                    // if storage fails, the error is logged and the player still counts as online.
                    try { store.remember(player.getUUID(), player.getGameProfile().name()); }
                    catch (IOException error) { LoggerFactory.getLogger("elrirel").error("Cannot remember authenticated friend identity", error); }
                }
            }
        }
        // A join or leave triggers an immediate presence broadcast; otherwise presence goes out on
        // every 20th tick.
        boolean changed = !now.equals(online);
        online = Set.copyOf(now);
        if (changed || server.getTickCount() % 20 == 0) publishPresence();
        if (server.getTickCount() % 20 != 0) return;
        // The loop iterates a copy of the keys because stale views are removed inside it. Open
        // screens are refreshed once per second with request id 0 and no message.
        for (UUID id : Set.copyOf(views.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            View view = views.get(id);
            if (player == null || !available(player, view.menu)) {
                views.remove(id);
            } else if (ServerPlayNetworking.canSend(player, FriendsStatePayload.TYPE)) {
                ServerPlayNetworking.send(player, snapshot(player, 0, view.menu, ""));
            }
        }
    }

    private void publishPresence() {
        // Each compatible player that can receive the presence payload gets their own friend
        // positions.
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (compatible.contains(player.getUUID()) && ServerPlayNetworking.canSend(player, FriendsPresencePayload.TYPE))
                ServerPlayNetworking.send(player, presence(player, compatible));
    }

    /**
     * Clears all per-player state, removes the player from compatible at once, and then
     * rebroadcasts presence without waiting for the next tick.
     */
    public void disconnect(UUID id) { VisitsService.get(server).disconnect(id); views.remove(id); nextAction.remove(id); HashSet<UUID> remaining = new HashSet<>(compatible); remaining.remove(id); compatible = Set.copyOf(remaining); publishPresence(); }
}
