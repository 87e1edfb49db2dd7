/*
 * Runs a per-server home-visit flow. A host at a home terminal invites an online friend, the guest
 * accepts while standing on their own land, and after a five-second countdown the guest is
 * teleported to a safe spot near the host's terminal. The guest later returns home from that same
 * terminal. Invitations, pending departures and invite throttles are kept in memory maps keyed by
 * player UUID, while the return ticket and visit cooldown are saved in VisitsStore. perform turns
 * client actions into queued departures, tick expires invitations and fires due departures through
 * depart, which re-checks everything before teleporting, and publish sends the resulting state to
 * the client.
 */
package ru.elrirel.friends;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;
import ru.elrirel.network.FriendsActionPayload;
import ru.elrirel.network.VisitStatePayload;
import ru.elrirel.terminal.TerminalBlocks;
import ru.elrirel.terminal.TerminalMenu;

public final class VisitsService {
    /**
     * Invitation lifetime of 120 seconds, which is also the upper clamp for the invitation
     * countdown in snapshot.
     */
    public static final long INVITATION_MS = 120_000L;
    /**
     * Delay between accepting or requesting a return and the teleport; snapshot clamps the shown
     * countdown to 0..5 to match.
     */
    public static final long COUNTDOWN_MS = 5_000L;
    /**
     * Cooldown of 300000 ms, saved as the guest's nextVisit when a visit teleport is committed.
     */
    public static final long COOLDOWN_MS = 5 * 60_000L;

    /**
     * One service per running server, compared by identity. It is filled on SERVER_STARTING and
     * removed on SERVER_STOPPED, so get returns null outside that window.
     */
    private static final Map<MinecraftServer, VisitsService> SERVICES = new IdentityHashMap<>();

    private final MinecraftServer server;
    private final VisitsStore store;
    /**
     * Keyed by guest UUID, so a guest holds at most one invitation at a time.
     */
    private final Map<UUID, Invitation> invitations = new HashMap<>();
    /**
     * Keyed by the travelling player's UUID; a Departure with a null invitation and returning set
     * marks a trip home.
     */
    private final Map<UUID, Departure> departures = new HashMap<>();
    /**
     * Earliest epoch-millisecond time at which each host may invite again; a missing entry means
     * no wait.
     */
    private final Map<UUID, Long> nextInvite = new HashMap<>();

    private VisitsService(MinecraftServer server) throws IOException {
        this.server = server;
        // An IOException from the store escapes the constructor, and initialize rethrows it
        // unchecked, so server start fails instead of running without a store.
        this.store = new VisitsStore(server.getWorldPath(LevelResource.ROOT));
    }

    /**
     * Registers lifecycle and combat hooks; it must be called once, before any server starts.
     */
    public static void initialize() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            try {
                SERVICES.put(server, new VisitsService(server));
            } catch (IOException error) {
                // Wrapped because the lifecycle listener cannot throw a checked exception.
                throw new UncheckedIOException(error);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(SERVICES::remove);
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            // Only damage that was actually taken and not blocked cancels a countdown; cancel does
            // nothing when no departure is pending.
            if (entity instanceof ServerPlayer player && !blocked && taken > 0) {
                get(player.level().getServer()).cancel(player.getUUID(), "Переход отменён: вы получили урон");
            }
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                get(player.level().getServer()).cancel(player.getUUID(), "Переход отменён");
            }
        });
    }

    public static VisitsService get(MinecraftServer server) {
        return SERVICES.get(server);
    }

    public VisitsStore store() {
        return store;
    }

    /**
     * Common eligibility gate for hosts and guests. Beyond the player's own state, it also fails
     * for everyone while the land service reports failure. tick uses it to drop invitations and
     * departures as soon as a player leaves the overworld or dies.
     */
    private boolean live(ServerPlayer player) {
        return player != null
                && player.isAlive()
                && !player.isSpectator()
                && !player.hasDisconnected()
                && LandService.authenticated(player)
                && !LandService.failed(server)
                && player.level().dimension().equals(Level.OVERWORLD);
    }

    /**
     * Only X and Z select the plot, so Y is ignored; an unclaimed plot yields false.
     */
    private boolean owns(UUID owner, BlockPos pos) {
        LandState.Claim claim = LandService.get(server).state().claim(Plot.containing(pos.getX(), pos.getZ()));
        return claim != null && claim.owner().equals(owner);
    }

    /**
     * True only when pos lies in a plot the host owns, in the same region as the host's home plot,
     * and the block there is the terminal.
     */
    private boolean homeTerminal(UUID host, BlockPos pos) {
        LandState land = LandService.get(server).state();
        LandState.Home home = land.home(host);
        LandState.Claim active = land.claim(Plot.containing(pos.getX(), pos.getZ()));
        LandState.Claim primary = home == null ? null : land.claim(home.plot());
        if (active == null
                || primary == null
                || !active.owner().equals(host)
                || !primary.owner().equals(host)
                || !active.region().equals(primary.region())) {
            return false;
        }
        // Loads the chunk so the block-state read sees the real block instead of an unloaded
        // chunk.
        server.overworld().getChunkAt(pos);
        return server.overworld().getBlockState(pos).is(TerminalBlocks.TERMINAL);
    }

    /**
     * Throws instead of returning, so the message reaches the player through perform's caller or
     * tick's catch.
     */
    private void readyToTravel(ServerPlayer player) {
        if (!live(player) || player.isPassenger() || player.isVehicle() || !player.onGround() || player.isInWater() || player.isOnFire()) {
            throw new IllegalArgumentException("Встаньте на суше в безопасном месте");
        }
    }

    /**
     * Handles one client action and returns a status message. A rejection throws
     * IllegalArgumentException carrying the text to show the player.
     */
    public String perform(ServerPlayer player, FriendsActionPayload request) {
        long now = System.currentTimeMillis();
        UUID id = player.getUUID();
        switch (request.action()) {
            case VISIT_INVITE -> {
                // The host must have a still-valid terminal menu open, and that terminal must be
                // in the host's home region.
                if (!(player.containerMenu instanceof TerminalMenu menu)
                        || !menu.stillValid(player)
                        || !homeTerminal(id, menu.terminalPosition())) {
                    throw new IllegalArgumentException("Пригласите друга из терминала у себя дома");
                }
                ServerPlayer guest = server.getPlayerList().getPlayer(request.target());
                if (!live(guest) || !FriendsService.get(server).store().friends(id, request.target())) {
                    throw new IllegalArgumentException("Друг сейчас недоступен");
                }
                // Per-host throttle: an invite sent at t blocks the next one until t + 10000 ms.
                if (now < nextInvite.getOrDefault(id, 0L)) {
                    throw new IllegalArgumentException("Подождите перед новым приглашением");
                }
                // The guest's saved cooldown from an earlier visit also blocks new invitations.
                if (now < store.entry(guest.getUUID()).nextVisit()) {
                    throw new IllegalArgumentException("Друг сможет прийти в гости чуть позже");
                }
                if (invitations.containsKey(guest.getUUID()) || departures.containsKey(guest.getUUID())) {
                    throw new IllegalArgumentException("Друг уже получил приглашение");
                }
                // The random token goes to the client and must come back in request.region() to
                // accept or decline.
                invitations.put(guest.getUUID(), new Invitation(UUID.randomUUID(), id, menu.terminalPosition(), now + INVITATION_MS));
                nextInvite.put(id, now + 10_000L);
                // An empty message sends only the state packet, with no overlay text.
                publish(guest, "", false);
                return "Приглашение отправлено";
            }
            case VISIT_ACCEPT -> {
                Invitation invitation = invitations.get(id);
                // Expiry is checked here as well because tick may not have removed the invitation
                // yet.
                if (invitation == null || !invitation.token.equals(request.region()) || now >= invitation.expires) {
                    throw new IllegalArgumentException("Приглашение уже недоступно");
                }
                if (departures.containsKey(id)) {
                    throw new IllegalArgumentException("Переход уже начат");
                }
                // The same checks run again in depart, since the world can change during the
                // countdown.
                checkVisit(player, invitation, now);
                // The invitation stays in the map until the teleport succeeds; depart removes it.
                departures.put(id, new Departure(invitation, false, now + COUNTDOWN_MS));
                return "Переход через 5 секунд · урон отменит его";
            }
            case VISIT_DECLINE -> {
                Invitation invitation = invitations.get(id);
                if (invitation == null || !invitation.token.equals(request.region())) {
                    throw new IllegalArgumentException("Приглашение уже недоступно");
                }
                invitations.remove(id);
                // Declining also drops a countdown already started from this invitation.
                departures.remove(id);
                return "Приглашение отклонено";
            }
            case VISIT_CANCEL -> {
                // The message is returned even when nothing was pending, because cancel then
                // returns silently.
                cancel(id, "Переход отменён");
                return "Переход отменён";
            }
            case VISIT_RETURN -> {
                readyToTravel(player);
                if (!canReturn(player)) {
                    throw new IllegalArgumentException("Подойдите к терминалу, возле которого появились в гостях");
                }
                if (departures.containsKey(id)) {
                    throw new IllegalArgumentException("Переход уже начат");
                }
                // No invitation is needed for a return; depart takes the destination from the
                // saved ticket.
                departures.put(id, new Departure(null, true, now + COUNTDOWN_MS));
                return "Возвращение через 5 секунд · урон отменит его";
            }
            default -> throw new IllegalArgumentException("Недоступное действие");
        }
    }

    /**
     * Throws at the first failing check, so the order decides which message the player sees.
     */
    private void checkVisit(ServerPlayer guest, Invitation invitation, long now) {
        readyToTravel(guest);
        // The guest's current position is later saved as the return origin, so it must be on land
        // they own.
        if (!owns(guest.getUUID(), guest.blockPosition())) {
            throw new IllegalArgumentException("Принять приглашение можно со своей земли");
        }
        if (now < store.entry(guest.getUUID()).nextVisit()) {
            throw new IllegalArgumentException("Следующий визит будет доступен чуть позже");
        }
        ServerPlayer host = server.getPlayerList().getPlayer(invitation.host);
        if (!live(host) || !FriendsService.get(server).store().friends(guest.getUUID(), invitation.host)) {
            throw new IllegalArgumentException("Хозяин сейчас недоступен");
        }
        if (!homeTerminal(invitation.host, invitation.terminal)) {
            throw new IllegalArgumentException("Терминал хозяина сейчас недоступен");
        }
        // Needs a free spot within 3 blocks of the terminal; see safeNear.
        if (safeNear(invitation.host, invitation.terminal) == null) {
            throw new IllegalArgumentException("Хозяину нужно освободить место возле терминала");
        }
    }

    /**
     * 64 is a squared distance, so the player must be within 8 blocks of the centre of the
     * ticket's terminal block.
     */
    public boolean canReturn(ServerPlayer player) {
        VisitsStore.Ticket ticket = store.entry(player.getUUID()).ticket();
        return live(player)
                && ticket != null
                && player.position().distanceToSqr(Vec3.atCenterOf(new BlockPos(ticket.x(), ticket.y(), ticket.z()))) <= 64D;
    }

    /**
     * Returns true only after signalling the client to open the return screen. That requires the
     * clicked block to be exactly the ticket's terminal and within interaction range.
     */
    public boolean openReturn(ServerPlayer player, BlockPos pos) {
        VisitsStore.Ticket ticket = store.entry(player.getUUID()).ticket();
        if (!canReturn(player) || ticket == null || !pos.equals(new BlockPos(ticket.x(), ticket.y(), ticket.z()))
                || !player.isWithinBlockInteractionRange(pos, 0D)) {
            return false;
        }
        player.closeContainer();
        // returnOpen set to true tells the client to show the return interface.
        publish(player, "", true);
        return true;
    }

    /**
     * Notifies only when a departure was actually pending, so repeated damage does not send
     * repeated messages.
     */
    public void cancel(UUID id, String message) {
        if (departures.remove(id) == null) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) {
            publish(player, message, false);
        }
    }

    /**
     * Clears the leaving player's state both as a guest and as a host; guests of this host lose
     * their invitation and any countdown and are told why.
     */
    public void disconnect(UUID id) {
        invitations.remove(id);
        departures.remove(id);
        nextInvite.remove(id);
        // Iterates over a copy because entries are removed inside the loop, which would otherwise
        // throw ConcurrentModificationException.
        for (Map.Entry<UUID, Invitation> entry : Map.copyOf(invitations).entrySet()) {
            if (entry.getValue().host.equals(id)) {
                invitations.remove(entry.getKey());
                departures.remove(entry.getKey());
                ServerPlayer guest = server.getPlayerList().getPlayer(entry.getKey());
                if (guest != null) {
                    publish(guest, "Хозяин вышел из игры", false);
                }
            }
        }
    }

    /**
     * Two sweeps: invitations whose time ran out, or whose players are no longer live or friends,
     * are removed together with any countdown based on them, and then departures whose time has
     * come are carried out.
     */
    public void tick(long now) {
        for (Map.Entry<UUID, Invitation> entry : Map.copyOf(invitations).entrySet()) {
            ServerPlayer guest = server.getPlayerList().getPlayer(entry.getKey());
            Invitation invitation = entry.getValue();
            if (now >= invitation.expires
                    || !live(guest)
                    || !live(server.getPlayerList().getPlayer(invitation.host))
                    || !FriendsService.get(server).store().friends(entry.getKey(), invitation.host)) {
                invitations.remove(entry.getKey());
                departures.remove(entry.getKey());
                if (guest != null) {
                    publish(guest, "Приглашение уже недоступно", false);
                }
            }
        }
        for (Map.Entry<UUID, Departure> entry : Map.copyOf(departures).entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Departures of players who are no longer live are dropped without a message.
            if (!live(player)) {
                departures.remove(entry.getKey());
                continue;
            }
            if (now < entry.getValue().at) {
                continue;
            }
            // Removed before depart runs, so a failed attempt is not retried on every tick.
            departures.remove(entry.getKey());
            try {
                depart(player, entry.getValue(), now);
            } catch (IllegalArgumentException denied) {
                publish(player, denied.getMessage(), false);
            } catch (IOException | RuntimeException error) {
                LoggerFactory.getLogger("elrirel").error("Cannot complete home visit", error);
                publish(player, "Не удалось выполнить переход. Попробуйте позже", false);
            }
        }
    }

    /**
     * Re-validates, picks a destination, saves the new store entry before teleporting, and
     * restores the previous entry if the teleport does not happen.
     */
    private void depart(ServerPlayer player, Departure departure, long now) throws IOException {
        readyToTravel(player);
        UUID id = player.getUUID();
        // Snapshot used by the finally block to undo the ticket and cooldown if the player does
        // not move.
        VisitsStore.Entry before = store.entry(id);
        BlockPos destination;
        if (departure.returning) {
            if (!canReturn(player)) {
                throw new IllegalArgumentException("Вернитесь к месту прибытия в гости");
            }
            VisitsStore.Ticket ticket = store.entry(id).ticket();
            BlockPos origin = new BlockPos(ticket.homeX(), ticket.homeY(), ticket.homeZ());
            // Loads the origin chunk because safe rejects positions in unloaded chunks.
            server.overworld().getChunkAt(origin);
            destination = safeNear(id, origin);
            if (destination == null) {
                // Fallback: if no spot near the origin works, use the home plot's safe spawn,
                // provided the player still owns the home position.
                LandState.Home home = LandService.get(server).state().home(id);
                if (home != null && owns(id, new BlockPos(home.x(), home.y(), home.z()))) {
                    destination = LandService.get(server).safeSpawn(home.plot());
                }
            }
            // Re-checking with safe also covers the safeSpawn result.
            if (destination == null || !safe(id, destination)) {
                throw new IllegalArgumentException("Дома нет безопасного места для возвращения");
            }
        } else {
            checkVisit(player, departure.invitation, now);
            // Not null here, because checkVisit has just confirmed a safe spot exists.
            destination = safeNear(departure.invitation.host, departure.invitation.terminal);
            BlockPos terminal = departure.invitation.terminal;
            BlockPos origin = player.blockPosition();
            // Saves the host, the terminal and the guest's current block as the return origin,
            // with nextVisit = now + 300000.
            store.save(id, new VisitsStore.Entry(new VisitsStore.Ticket(departure.invitation.host,
                    terminal.getX(), terminal.getY(), terminal.getZ(),
                    origin.getX(), origin.getY(), origin.getZ()), now + COOLDOWN_MS));
        }
        boolean moved = false;
        try {
            // An exception here also leaves moved false, so the finally block still restores the
            // earlier entry.
            moved = player.teleportTo(server.overworld(), destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5,
                    Set.of(), player.getYRot(), player.getXRot(), true);
        } finally {
            // A guest left at home keeps no ticket and no cooldown.
            if (!moved) store.save(id, before);
        }
        if (!moved) {
            throw new IllegalArgumentException("Не удалось выполнить переход");
        }
        // Clears velocity and fall distance so momentum and falling from before the trip do not
        // carry over.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0D;
        player.closeContainer();
        invitations.remove(id);
        if (departure.returning) {
            // Coming home clears the ticket but keeps the cooldown that is already saved.
            store.save(id, new VisitsStore.Entry(null, store.entry(id).nextVisit()));
        }
        publish(player, departure.returning ? "Вы дома" : "Вы в гостях · вернуться можно у терминала", false);
    }

    /**
     * Searches square rings of radius 0 to 3 and, for each ring, the heights 0, +1 and -1,
     * returning the first safe position. Radius 0 tries the centre at all three heights before any
     * neighbour is tried. At most 3 × (1 + 8 + 16 + 24) = 147 positions are checked.
     */
    private BlockPos safeNear(UUID owner, BlockPos center) {
        for (int radius = 0; radius <= 3; radius++) {
            for (int height : new int[]{0, 1, -1}) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // Skips inner cells, which were already checked at a smaller radius.
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                            continue;
                        }
                        BlockPos pos = center.offset(x, height, z);
                        if (safe(owner, pos)) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A position is safe when the owner claims it, its chunk is loaded, it is inside the world
     * border, the floor is sturdy and not hazardous, the 3×3 area two blocks high has no fluids or
     * harmful blocks, and both feet and head are air.
     */
    public boolean safe(UUID owner, BlockPos pos) {
        ServerLevel level = server.overworld();
        if (!owns(owner, pos) || !level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)
                || pos.getY() <= level.getMinY() || pos.getY() >= level.getMaxY() - 1) {
            return false;
        }
        BlockState floor = level.getBlockState(pos.below());
        if (!floor.isFaceSturdy(level, pos.below(), Direction.UP)
                || !floor.getFluidState().isEmpty()
                || floor.is(Blocks.MAGMA_BLOCK)
                || floor.is(Blocks.CACTUS)
                || floor.is(Blocks.CAMPFIRE)
                || floor.is(Blocks.SOUL_CAMPFIRE)) {
            return false;
        }
        // The area is 18 blocks: a 3×3 square at foot level and another at head level.
        for (BlockPos body : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 1, 1))) {
            if (!level.hasChunkAt(body)) {
                return false;
            }
            BlockState block = level.getBlockState(body);
            if (!block.getFluidState().isEmpty()
                    || block.is(Blocks.FIRE)
                    || block.is(Blocks.SOUL_FIRE)
                    || block.is(Blocks.CACTUS)
                    || block.is(Blocks.SWEET_BERRY_BUSH)
                    || block.is(Blocks.WITHER_ROSE)
                    || block.is(Blocks.POWDER_SNOW)
                    || block.is(Blocks.NETHER_PORTAL)
                    || block.is(Blocks.END_PORTAL)
                    || block.is(Blocks.END_GATEWAY)) {
                return false;
            }
        }
        return level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();
    }

    /**
     * Builds the client view; a player who fails live gets an empty state with no invitation and
     * no ticket.
     */
    public VisitStatePayload snapshot(ServerPlayer player, String message, boolean returnOpen) {
        if (!live(player)) {
            return new VisitStatePayload(FriendsActionPayload.NONE, "", 0, 0, false, "", false);
        }
        Invitation invitation = invitations.get(player.getUUID());
        Departure departure = departures.get(player.getUUID());
        FriendsStore.Profile host = invitation == null ? null : FriendsService.get(server).store().profile(invitation.host);
        long now = System.currentTimeMillis();
        return new VisitStatePayload(
                invitation == null ? FriendsActionPayload.NONE : invitation.token,
                host == null ? "" : host.name(),
                invitation == null ? 0 : Math.clamp((invitation.expires - now + 999L) / 1000L, 0, 120),
                departure == null ? 0 : Math.clamp((departure.at - now + 999L) / 1000L, 0, 5),
                store.entry(player.getUUID()).ticket() != null,
                message,
                returnOpen);
    }

    /**
     * The packet is sent only if the client has the channel registered; overlay text is shown only
     * for a non-empty message to a live player.
     */
    public void publish(ServerPlayer player, String message, boolean returnOpen) {
        if (ServerPlayNetworking.canSend(player, VisitStatePayload.TYPE)) {
            ServerPlayNetworking.send(player, snapshot(player, message, returnOpen));
        }
        if (!message.isEmpty() && live(player)) {
            player.sendOverlayMessage(Component.literal(message));
        }
    }

    /**
     * expires and Departure.at are epoch milliseconds, compared with System.currentTimeMillis or
     * tick's now.
     */
    private record Invitation(UUID token, UUID host, BlockPos terminal, long expires) {
    }

    private record Departure(Invitation invitation, boolean returning, long at) {
    }
}
