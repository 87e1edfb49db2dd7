/*
 * Runs one three-car shuttle train on each built railway link whose two end stations are active,
 * moving it back and forth between them. Each server tick first claims station approach zones for
 * every train, then advances each train only while its chunks are loaded, its line is operational,
 * its next stations are free and its rails and body space are clear. A station map shared by all
 * runs keeps two trains from using the same station end at once. Seated passengers are kept in the
 * store so players can be put back into their seats after leaving the game, and the timetable and
 * passenger status text are derived from the same motion state.
 */
package ru.elrirel.railway;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

import ru.elrirel.land.LandService;

public final class NetworkTrains {

        /**
         * Upper bound, in blocks, of the approach zone at each route end; the zone actually used
         * is the smaller of this and a third of the route length.
         */
        private static final int APPROACH = 256;
        private final MinecraftServer server;
        private final RailwayService railway;
        private final TrainStore store;
        /**
         * Keyed by link id, so iteration order, and with it which train reserves a station first
         * in a tick, is stable.
         */
        private final Map<String, Run> runs = new TreeMap<>();
        /**
         * Station id to the id of the train currently holding that station's approach zone.
         */
        private final Map<String, UUID> stations = new HashMap<>();
        /**
         * Original no-gravity flag of each player being floated while waiting to be reseated,
         * restored on success or in stop().
         */
        private final Map<UUID, Boolean> gravity = new HashMap<>();
        /**
         * stopping halts ticking and keeps seats on removal; restoring marks the reseating in
         * progress so removed() ignores the dismount events it causes.
         */
        private boolean stopping, restoring;
        /**
         * Players whose next dismount is a suspension, so removed() keeps their seat.
         */
        private final Set<UUID> suspendedPassengers = new HashSet<>();
        private long lastSave;

        private enum StopReason {
            LOADING,
            TRAFFIC,
            MAINTENANCE,
            MISSING_RAIL,
            OBSTACLE
        }

        private record Stop(StopReason reason, BlockPos position) {
        }

        private static final class Run {
            final String link;
            final UUID id;
            ShuttleMotion motion;
            final List<TrainStore.Seat> seats = new ArrayList<>();
            final CarriageEntity[] cars = new CarriageEntity[3];
            RailPath path;
            ChunkPos loading;
            CompletableFuture<?> future;
            Stop obstruction;

            Run(TrainStore.Train train) {
                link = train.link();
                id = train.id();
                motion = train.motion();
                seats.addAll(train.seats());
            }

            /**
             * The middle coach is sampled at distance + 32, so 32 blocks are reserved at each path
             * end for the outer coaches; a 464-block path gives a 400-block run.
             */
            double length() {
                return path.length() - 64.0;
            }
        }

        NetworkTrains(MinecraftServer server, RailwayService railway) throws IOException {
            this.server = server;
            this.railway = railway;
            store = new TrainStore(server.getWorldPath(LevelResource.ROOT));
            for (TrainStore.Train train : store.load().trains()) {
                runs.put(train.link(), new Run(train));
            }
        }

        public void tick() {
            if (stopping)
                return;
            for (RailwayState.Link link : railway.state().links().values()) {
                if (link.built() && railway.state().stations().get(link.from()).stage() == RailwayState.Stage.ACTIVE && railway.state().stations().get(link.to()).stage() == RailwayState.Stage.ACTIVE) {
                    // A new train starts at the far end of the route, pointing back towards the
                    // start and dwelling there for one full stop.
                    Run run = runs.computeIfAbsent(link.id(), id -> {
                        RailPath path = new RailPath(link.points());
                        return new Run(new TrainStore.Train(id, UUID.randomUUID(), new ShuttleMotion(path.length() - 64.0, 0, -1, ShuttleMotion.STOP_TICKS), List.of()));
                    });
                    // Runs loaded from the store have no path until their link first qualifies
                    // here; runs whose link never qualifies keep a null path and are skipped
                    // below.
                    if (run.path == null) {
                        run.path = new RailPath(link.points());
                        if (run.motion.distance() > run.length())
                            throw new IllegalStateException("Saved train is outside its route");
                    }
                }
            }
            // Every train reserves at its current position before any of them moves, so a train
            // already standing in a zone holds it before another tries to enter.
            for (Run run : runs.values())
                if (run.path != null)
                    reserve(run, run.motion.distance());
            for (Run run : runs.values())
                if (run.path != null)
                    tick(run);
            restorePassengers();
            // Autosave every 100 game ticks, in addition to the saves on arrival and on boarding
            // or leaving.
            if (server.overworld().getGameTime() - lastSave >= 100)
                save();
        }

        private void tick(Run run) {
            // Loads chunks around the middle coach; a new ticket and load future are requested
            // only when that chunk changes.
            RailwayState.Point point = run.path.position(run.motion.distance() + 32);
            ChunkPos chunk = new ChunkPos((int) Math.floor(point.x()) >> 4, (int) Math.floor(point.z()) >> 4);
            if (!chunk.equals(run.loading)) {
                run.loading = chunk;
                run.future = server.overworld().getChunkSource().addTicketAndLoadWithRadius(Railway.TICKET, chunk, 3);
            }
            // Обеспечиваем настоящее keep-active состояние поезда, а не только первый запуск.
            server.overworld().getChunkSource().addTicketWithRadius(Railway.TICKET, chunk, 3);
            // Until the chunk and its entities are ready, the train waits in place and any spawned
            // cars are only re-posed at the same distance.
            if (run.future == null || !run.future.isDone() || run.future.isCompletedExceptionally() || !server.overworld().areEntitiesLoaded(chunk.pack())) {
                obstructed(run, StopReason.LOADING, BlockPos.containing(point.x(), point.y(), point.z()));
                run.motion = run.motion.blocked();
                for (int i = 0; i < run.cars.length; i++)
                    if (run.cars[i] != null)
                        run.cars[i].trainPose(run.path.sample(run.motion.distance() + 32 + offset(i)), run.motion, run.motion.atStation(run.length()));
                updateJourney(run);
                return;
            }
            // Cars are spawned together, so a missing first car means the consist is absent;
            // spawning also requires the train's station zones to be free.
            if (run.cars[0] == null) {
                if (!reserve(run, run.motion.distance()))
                    return;
                for (int i = 0; i < 3; i++) {
                    CarriageEntity car = new CarriageEntity(Railway.CARRIAGE, server.overworld());
                    car.configureTrain(run.id, i);
                    car.trainPose(run.path.sample(run.motion.distance() + 32 + offset(i)), run.motion, run.motion.atStation(run.length()));
                    for (TrainStore.Seat seat : run.seats)
                        if (seat.coach() == i)
                            car.reserveSeat(seat.player(), seat.seat());
                    if (!server.overworld().addFreshEntity(car))
                        throw new IllegalStateException("Cannot spawn consist");
                    run.cars[i] = car;
                }
            }
            // Checks run in order maintenance, traffic, clearance; the first failure stops the
            // train, and only a full clearance pass resets the obstruction.
            ShuttleMotion next = run.motion.next(run.length());
            if (!railway.operational(run.link)) {
                obstructed(run, StopReason.MAINTENANCE, null);
                next = run.motion.blocked();
            } else if (!reserve(run, next.distance())) {
                obstructed(run, StopReason.TRAFFIC, null);
                next = run.motion.blocked();
            } else if (!clear(run, next.distance())) {
                next = run.motion.blocked();
            }
            // Arrival is only the tick where the train changes from moving to standing at a
            // station, so the bell and messages fire once per stop.
            boolean arrival = !run.motion.atStation(run.length()) && next.atStation(run.length());
            run.motion = next;
            for (int i = 0; i < 3; i++)
                run.cars[i].trainPose(run.path.sample(next.distance() + 32 + offset(i)), next, next.atStation(run.length()));
            release(run);
            if (arrival) {
                RailwayState.Link link = railway.state().links().get(run.link);
                // Distance 0 is the start station; any other standing position is the far end.
                String id = next.distance() == 0 ? link.from() : link.to();
                RailwayState.Station station = railway.state().stations().get(id);
                BlockPos bell = run.cars[1].blockPosition();
                server.overworld().playSound(null, bell, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.4f, 1.15f);
                for (CarriageEntity car : run.cars)
                    for (Entity passenger : car.getPassengers())
                        if (passenger instanceof ServerPlayer player)
                            player.sendSystemMessage(Component.literal("Остановка: " + station.name() + ". Shift — выйти на платформу. Пересадки указаны в терминале."));
                save();
            }
            // Status text is refreshed once a second and immediately on arrival.
            if (server.getTickCount() % 20 == 0 || arrival)
                updateJourney(run);
        }

        /**
         * Builds the status line shown in each car: current station while standing, otherwise the
         * next station in the direction of travel.
         */
        private void updateJourney(Run run) {
            ShuttleMotion next = run.motion;
            RailwayState.Link link = railway.state().links().get(run.link);
            boolean stopped = next.atStation(run.length());
            String target = stopped ? (next.distance() == 0 ? link.from() : link.to()) : (next.direction() > 0 ? link.to() : link.from());
            double remaining = next.direction() > 0 ? run.length() - next.distance() : next.distance();
            // Remaining distance is converted at 12 blocks per second; 150 blocks gives ceil(12.5)
            // = 13 seconds, shown as 0:13.
            int seconds = (int) Math.ceil(remaining / 12);
            String status = stopped ? "Остановка: " : "Следующая: ";
            status += railway.state().stations().get(target).name();
            // Dwell ticks are rounded up to whole seconds, so a dwell of 41 ticks shows 3 s.
            status += run.obstruction != null ? " · ожидаем разрешения на движение" : stopped ? " · отправление через " + ((next.dwell() + 19) / 20) + " с" : " · ≈ " + seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
            for (CarriageEntity car : run.cars)
                if (car != null)
                    car.journey(status);
        }

        /**
         * Claims the end stations whose approach zone contains the given distance; with a
         * 600-block run the zone is 200 blocks, so distance 150 claims the start station. Fails
         * without claiming anything if any needed station is held by another train or the link is
         * gone.
         */
        private boolean reserve(Run run, double distance) {
            RailwayState.Link link = railway.state().links().get(run.link);
            if (link == null)
                return false;
            ArrayList<String> wanted = new ArrayList<>();
            if (distance < Math.min(APPROACH, run.length() / 3))
                wanted.add(link.from());
            if (run.length() - distance < Math.min(APPROACH, run.length() / 3))
                wanted.add(link.to());
            if (wanted.stream().anyMatch(id -> stations.containsKey(id) && !stations.get(id).equals(run.id)))
                return false;
            wanted.forEach(id -> stations.put(id, run.id));
            return true;
        }

        /**
         * Timetable entry for a station board; reason is empty when the train is on time.
         */
        public record Departure(String destination, int platform, int seconds, boolean boarding, boolean delayed, String reason) {

            // Отправление без указанной причины задержки.
            public Departure(String destination, int platform, int seconds, boolean boarding, boolean delayed) {
                this(destination, platform, seconds, boarding, delayed, "");
            }
        }

        public Departure nextDeparture(String station) {
            ArrayList<Departure> candidates = new ArrayList<>();
            for (Run run : runs.values()) {
                RailwayState.Link link = railway.state().links().get(run.link);
                if (run.path == null || link == null || !link.built())
                    continue;
                boolean from = link.from().equals(station);
                if (!from && !link.to().equals(station))
                    continue;
                String destination = from ? link.to() : link.from();
                // Если поезд уже отправился, расчёт продолжает его обратный рейс в тот же путь.
                double distance = from ? run.motion.distance() : run.length() - run.motion.distance();
                boolean boarding = distance == 0 && run.motion.atStation(run.length()) && run.cars[0] != null;
                boolean away = from ? run.motion.direction() > 0 : run.motion.direction() < 0;
                // A train heading away must reach the other end and come back: on a 400-block run,
                // 100 blocks out from this station, it still has 700 blocks to go, plus one extra
                // station stop.
                double remaining = away && !boarding ? 2 * run.length() - distance : distance;
                int ticks = run.motion.dwell() + (away && !boarding ? ShuttleMotion.STOP_TICKS : 0);
                // Two seconds are added to every departure that is not boarding now.
                int seconds = (int) Math.ceil((remaining / ShuttleMotion.MAX_SPEED + ticks) / 20) + (boarding ? 0 : 2);
                int platform = StationStructure.lane(HexCell.parse(station), HexCell.parse(destination)) == 0 ? 1 : 2;
                String destinationName = railway.state().stations().get(destination).name();
                // A departure is delayed while the train is obstructed, not spawned, or its line
                // is not operational; the line status takes priority as the reason.
                boolean delayed = run.obstruction != null || run.cars[0] == null || !railway.operational(run.link);
                String reason;
                if (!railway.operational(run.link)) {
                    reason = railway.lineStatus(run.link);
                } else if (run.obstruction == null) {
                    reason = "";
                } else
                    reason = switch (run.obstruction.reason()) {
                        case LOADING -> "Подготовка пути";
                        case TRAFFIC -> "Пропускает поезд";
                        case MAINTENANCE, MISSING_RAIL -> "Ремонт пути";
                        case OBSTACLE -> "Препятствие на пути";
                    };
                candidates.add(new Departure(destinationName, platform, seconds, boarding, delayed, reason));
            }
            // On-time departures come first, then trains already boarding, then the earliest by
            // seconds; null when no train serves the station.
            return candidates.stream().min(Comparator.comparing(Departure::delayed).thenComparingInt(d -> d.boarding() ? -1 : d.seconds())).orElse(null);
        }

        /**
         * Gives up a station zone once the train is at least the zone length away from that end;
         * the two-argument remove only drops a hold owned by this train.
         */
        private void release(Run run) {
            RailwayState.Link link = railway.state().links().get(run.link);
            double limit = Math.min(APPROACH, run.length() / 3);
            if (run.motion.distance() >= limit)
                stations.remove(link.from(), run.id);
            if (run.length() - run.motion.distance() >= limit)
                stations.remove(link.to(), run.id);
        }

        /**
         * Checks the 8-block rail fragments under the whole consist, from 19 blocks behind to 19
         * blocks ahead of the middle coach; at distance 0 these are fragments 1 to 6. The 0.001
         * keeps the last index inside the path.
         */
        private boolean clear(Run run, double distance) {
            int first = Math.max(0, (int) Math.floor((distance + 32 - 19) / 8));
            int last = (int) Math.floor(Math.min(run.path.length() - 0.001, distance + 32 + 19) / 8);
            for (int fragment = first; fragment <= last; fragment++) {
                RailwayState.Point p = run.path.position(fragment * 8.0);
                BlockPos pos = BlockPos.containing(p.x(), p.y(), p.z());
                if (!server.overworld().hasChunkAt(pos))
                    return obstructed(run, StopReason.LOADING, pos);
                // A fragment whose marker block entity is absent or reports a different layout is
                // handed to repair and the train waits.
                if (!(server.overworld().getBlockEntity(pos) instanceof NetworkRailBlockEntity marker) || !marker.currentLayout(run.link, fragment)) {
                    railway.repair(run.link, fragment);
                    return obstructed(run, StopReason.MISSING_RAIL, pos);
                }
            }
            for (int i = 0; i < 3; i++) {
                RailPath.Pose pose = run.path.sample(distance + 32 + offset(i));
                RailwayState.Point p = pose.position();
                AABB nearby = new AABB(p.x() - 7, p.y(), p.z() - 7, p.x() + 7, p.y() + 5, p.z() + 7);
                // Any carriage of another train within 7 blocks sideways and 5 up of a coach stops
                // this train.
                if (!server.overworld().getEntitiesOfClass(CarriageEntity.class, nearby, car -> !run.id.equals(car.trainId())).isEmpty())
                    return obstructed(run, StopReason.TRAFFIC, BlockPos.containing(p.x(), p.y(), p.z()));
                // One-element array so the callback can record the first body box that leaves the
                // world border or hits blocks.
                AABB[] obstruction = new AABB[1];
                CarriageEntity car = run.cars[i];
                RailClearance.body(pose, 0, body -> {
                    if (obstruction[0] == null && (!server.overworld().getWorldBorder().isWithinBounds(body) || server.overworld().getBlockCollisions(car, body).iterator().hasNext()))
                        obstruction[0] = body;
                });
                if (obstruction[0] != null) {
                    // Repair is requested for the fragment under the blocked coach.
                    railway.repair(run.link, (int) Math.floor((distance + 32 + offset(i)) / 8));
                    return obstructed(run, StopReason.OBSTACLE, BlockPos.containing(p.x(), p.y(), p.z()));
                }
            }
            run.obstruction = null;
            return true;
        }

        /**
         * Stores the wait reason and position, logging only when they change so a waiting train
         * does not log every tick; always returns false so callers can return it directly.
         */
        private boolean obstructed(Run run, StopReason reason, BlockPos pos) {
            Stop stop = new Stop(reason, pos);
            if (!stop.equals(run.obstruction)) {
                run.obstruction = stop;
                LoggerFactory.getLogger("elrirel").debug("Train {} waiting: {}", run.link, stop);
            }
            return false;
        }

        /**
         * Offset of each coach from the middle sample point: lead coach ahead by 11, rear coach
         * behind by 12.
         */
        private static double offset(int coach) {
            return coach == 0 ? 11 : coach == 1 ? 0 : -12;
        }

        public void boarded(CarriageEntity car, ServerPlayer player) {
            Run run = find(car.trainId());
            if (run == null)
                return;
            // A player holds at most one seat record; boarding replaces any earlier one.
            run.seats.removeIf(seat -> seat.player().equals(player.getUUID()));
            run.seats.add(new TrainStore.Seat(player.getUUID(), car.coachIndex(), car.seatOf(player), player.isNoGravity()));
            // Boarding keeps distance and direction but resets the motion's second component to
            // zero and extends the dwell to at least 40 ticks.
            run.motion = new ShuttleMotion(run.motion.distance(), 0, run.motion.direction(), Math.max(40, run.motion.dwell()));
            RailwayState.Link link = railway.state().links().get(run.link);
            String next = run.motion.direction() > 0 ? link.to() : link.from();
            player.sendSystemMessage(Component.literal("Поезд до «" + railway.state().stations().get(next).name() + "». Обратный рейс выполняется тем же составом."));
            save();
        }

        public void removed(CarriageEntity car, ServerPlayer player) {
            Run run = find(car.trainId());
            if (run == null || restoring)
                return;
            // Dismounts caused by shutdown, disconnecting or suspension keep the seat and reserve
            // it again on the car; any other dismount gives the seat up.
            if (stopping || player.hasDisconnected() || suspendedPassengers.remove(player.getUUID())) {
                for (TrainStore.Seat seat : run.seats)
                    if (seat.player().equals(player.getUUID()))
                        car.reserveSeat(player.getUUID(), seat.seat());
            } else {
                run.seats.removeIf(seat -> seat.player().equals(player.getUUID()));
                save();
            }
        }

        /**
         * The finally block clears the mark even if stopRiding throws, and removed() also consumes
         * it when the dismount event fires.
         */
        public void suspendPassenger(ServerPlayer player) {
            suspendedPassengers.add(player.getUUID());
            try {
                player.stopRiding();
            } finally {
                suspendedPassengers.remove(player.getUUID());
            }
        }

        private void restorePassengers() {
            for (Run run : runs.values()) {
                // Iterates a copy because reseating can trigger callbacks that change the seat
                // list.
                for (TrainStore.Seat seat : List.copyOf(run.seats)) {
                    ServerPlayer player = server.getPlayerList().getPlayer(seat.player());
                    // Only players who are alive, authenticated, in the overworld and not riding
                    // anything are reseated.
                    if (player == null || !player.isAlive() || !LandService.authenticated(player) || !player.level().dimension().equals(Level.OVERWORLD) || player.getVehicle() != null)
                        continue;
                    // putIfAbsent keeps the player's first original flag across the ticks spent
                    // floating while the car is not yet spawned.
                    gravity.putIfAbsent(player.getUUID(), seat.noGravity());
                    player.setNoGravity(true);
                    player.fallDistance = 0;
                    player.setDeltaMovement(Vec3.ZERO);
                    CarriageEntity car = run.cars[seat.coach()];
                    if (car == null)
                        continue;
                    // Set around the teleport and mount so removed() does not treat the resulting
                    // events as leaving the train.
                    restoring = true;
                    try {
                        player.connection.teleport(car.getX(), car.getY() + 1, car.getZ(), player.getYRot(), player.getXRot());
                        if (player.startRiding(car, true, true)) {
                            // Gravity is restored only when mounting succeeds; otherwise the
                            // player keeps floating and is retried next tick.
                            player.setNoGravity(gravity.remove(player.getUUID()));
                            player.sendOverlayMessage(Component.literal("Вы вернулись на своё место в поезде."));
                        }
                    } finally {
                        restoring = false;
                    }
                }
            }
        }

        private Run find(UUID id) {
            return runs.values().stream().filter(run -> run.id.equals(id)).findFirst().orElse(null);
        }

        public List<CarriageEntity> carriages() {
            // All spawned carriages of all trains; unspawned slots are skipped.
            return runs.values().stream().flatMap(run -> Arrays.stream(run.cars)).filter(Objects::nonNull).toList();
        }

        /**
         * Stops ticking, saves, and gives floating players back their original gravity flag.
         */
        public void stop() {
            stopping = true;
            save();
            gravity.forEach((id, value) -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player != null)
                    player.setNoGravity(value);
            });
            gravity.clear();
        }

        private void save() {
            try {
                // Snapshot format 1 with every train's link, id, motion and seats.
                store.save(new TrainStore.Snapshot(1, runs.values().stream().map(run -> new TrainStore.Train(run.link, run.id, run.motion, run.seats)).toList()));
                lastSave = server.overworld().getGameTime();
            } catch (IOException e) {
                // A failed save halts the server and rethrows, so train state is never silently
                // lost.
                server.halt(false);
                throw new UncheckedIOException("Cannot save railway trains", e);
            }
        }
    }
