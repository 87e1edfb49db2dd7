/*
 * Builds railway stations and the links between them in the overworld, a little on each server
 * tick. Links are split into 8-block fragments, and each fragment is built from a persisted
 * block-change plan and then checked for slope and car clearance. tick serves, in this order: a
 * queued repair, an unfinished or unaudited station, an unbuilt or unaudited link, and then a
 * periodic background re-check. Work in progress lives in shared mutable fields, so a repair or a
 * station can interrupt a link only by saving them in a Work checkpoint and restoring it
 * afterwards. blockChanged turns outside edits into dropped audits or queued repairs, and blocked
 * records failures with a growing retry delay.
 */
package ru.elrirel.railway;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;

final class RailwayBuilder {
    private final MinecraftServer server;
    private final RailwayService service;
    /**
     * The most plan changes one buildStation or fragment call applies; a 3 ms wall-clock deadline
     * also ends each loop, whichever comes first.
     */
    private final int budget;

    /**
     * The chunk, radius and pending load of the single area that loaded is waiting on; only the
     * latest request's future is kept, so a new target restarts the wait.
     */
    private ChunkPos loading;
    private int radius;
    private CompletableFuture<?> future;
    /**
     * The cell id of the station being built, without the "station:" prefix that status, retry and
     * attempt keys use.
     */
    private String stationId;
    private String linkId;
    private RailwayState.Stage stationStage;
    private List<StationStructure.Placement> placements = List.of();
    private int placementIndex;
    private int fragmentIndex;
    private RailPath path;
    private RailClearance clearance;
    private String terrainLink;
    private double[] ground;
    private int terrainSample;
    /**
     * Keys of log lines already written, so each distinct conflict or block is logged once while
     * this builder lives.
     */
    private final Set<String> reported = new HashSet<>();
    /**
     * Entries are cell id, ":" and stage, so a station that changes stage is rebuilt and audited
     * again under that stage's plan.
     */
    private final Set<String> auditedStations = new HashSet<>();
    private final Set<String> auditedLinks = new HashSet<>();
    /**
     * Seeded in the constructor with every station and link present at startup; apply lets these
     * overwrite blocks that still equal a plan's recorded before-state, and an entry is removed
     * when its item finishes.
     */
    private final Set<String> recoveringStations;
    private final Set<String> recoveringLinks;

    private final RailwayPlanStore plans;
    private RailwayPlanStore.Plan currentPlan;

    enum Phase { BUILDING, VERIFYING, REPAIRING, BLOCKED, READY }
    record Status(Phase phase, String detail, BlockPos position) {}
    private record Repair(String link, int fragment) { }
    /**
     * Keyed by link id or by "station:" plus cell id; any entry for a link makes available return
     * false until the entry is removed.
     */
    private final Map<String, Status> statuses = new HashMap<>();
    /**
     * Insertion-ordered and deduplicated by record equality, so repeated requests for one fragment
     * queue it once, and the oldest ready request is served first.
     */
    private final LinkedHashSet<Repair> repairs = new LinkedHashSet<>();
    /**
     * Game tick before which an id is skipped by tick; keyed like statuses, and absent means ready
     * now.
     */
    private final Map<String, Long> retryAt = new HashMap<>();
    private final Map<String, Integer> attempts = new HashMap<>();
    /**
     * Geometry fingerprint per terrain-ready link; it is part of the path cache and fragment plan
     * keys, so a reshaped link gets fresh plans.
     */
    private Map<String, String> geometries = Map.of();
    private boolean verifying;
    private int verificationPose;
    /**
     * Game tick after which verification may sample; 0 means the settle wait has not started.
     */
    private long settleUntil;
    /**
     * Round-robin counters for background checks; backgroundLink picks the link and
     * backgroundFragment advances after each full cycle.
     */
    private int backgroundLink;
    private int backgroundFragment;
    private long nextBackground;
    private Repair repairing;
    /**
     * Link work saved when a repair takes over; restored by finishRepairInterruption.
     */
    private Work interruptedByRepair;
    /**
     * Link work saved when buildStation takes over; restored in tick once stationId is cleared.
     */
    private Work interruptedByStation;

    /**
     * A snapshot of every field that describes current work, so an interruption can swap it out
     * and back without losing progress.
     */
    private record Work(String station, RailwayState.Stage stage, String link, int placement, int fragment, RailPath path, RailwayPlanStore.Plan plan, boolean verifying, int pose, long settle) { }

    private Work checkpoint() {
        return new Work(stationId, stationStage, linkId, placementIndex, fragmentIndex, path, currentPlan, verifying, verificationPose, settleUntil);
    }

    private void resume(Work work) {
        stationId = work.station();
        stationStage = work.stage();
        linkId = work.link();
        placementIndex = work.placement();
        fragmentIndex = work.fragment();
        path = work.path();
        currentPlan = work.plan();
        verifying = work.verifying();
        verificationPose = work.pose();
        settleUntil = work.settle();
    }

    /**
     * Restores only after repairing is cleared, which happens when the repair succeeds or when
     * blocked aborts it.
     */
    private void finishRepairInterruption() {
        if (repairing == null && interruptedByRepair != null) {
            resume(interruptedByRepair);
            interruptedByRepair = null;
        }
    }
    /**
     * Access-ordered LinkedHashMap, so its first key is the least recently used; pathFor removes
     * from the front while more than 16 paths are held.
     */
    private final LinkedHashMap<String, RailPath> paths = new LinkedHashMap<>(16, .75f, true);
    /**
     * Least-recently-used cache of world-generation surface heights per column, capped at 1024 by
     * surface.
     */
    private final LinkedHashMap<Long, Integer> surfaces = new LinkedHashMap<>(1024, .75f, true);
    private Set<Plot> occupied = Set.of();
    /**
     * The land revision that occupied was computed for; tick recomputes occupied whenever the
     * current revision differs.
     */
    private long occupiedRevision = -1;

    private RailPath pathFor(RailwayState.Link link) {
        // The fingerprint in the key makes a reshaped link miss the cache; a link without terrain
        // has no fingerprint, so its key ends in "null".
        String key = link.id() + ":" + geometries.get(link.id());
        RailPath result = paths.computeIfAbsent(key, ignored -> new RailPath(link.points()));
        while (paths.size() > 16) paths.remove(paths.keySet().iterator().next());
        return result;
    }
    private int surface(int x, int z) {
        // Packs x into the high 32 bits and z, masked to unsigned, into the low 32 bits; for
        // example x=1, z=-1 gives 0x1_FFFF_FFFF.
        long key = (long) x << 32 ^ z & 0xFFFF_FFFFL;
        Integer result = surfaces.computeIfAbsent(key, ignored -> {
            ServerLevel level = server.overworld();
            // Height is asked from the chunk generator, so it reflects generated terrain, not
            // blocks placed or removed later.
            return level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
        });
        while (surfaces.size() > 1024) surfaces.remove(surfaces.keySet().iterator().next());
        return result;
    }

    RailwayBuilder(MinecraftServer server, RailwayService service, int budget) {
        this.server = server;
        this.service = service;
        this.budget = budget;
        // Everything already in state at startup may be partly built from an earlier run, so these
        // start in recovery mode.
        recoveringStations = new HashSet<>(service.state().stations().keySet());
        recoveringLinks = new HashSet<>(service.state().links().keySet());
        plans = new RailwayPlanStore(server.getWorldPath(LevelResource.ROOT));
    }

    boolean loaded(BlockPos pos, int radius) {
        ChunkPos chunk = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
        // A new load is started only when the chunk or radius changes; repeated calls for the same
        // area keep waiting on the stored future.
        if (!chunk.equals(loading) || this.radius != radius) {
            loading = chunk;
            this.radius = radius;
            future = server.overworld().getChunkSource().addTicketAndLoadWithRadius(Railway.TICKET, chunk, radius);
        }
        // The ticket is added again on every call so the area stays held while work continues
        // there.
        server.overworld().getChunkSource().addTicketWithRadius(Railway.TICKET, chunk, radius);
        // True only once the load finished without an exception; callers return and try again next
        // tick.
        return future != null && future.isDone() && !future.isCompletedExceptionally();
    }

    private long now() { return server.overworld().getGameTime(); }

    private boolean retryReady(String id) { return now() >= retryAt.getOrDefault(id, 0L); }

    /**
     * Usable only when the link is audited, carries no status, and both end stations are ready.
     */
    boolean available(String id) {
        RailwayState.Link link = service.state().links().get(id);
        return link != null && auditedLinks.contains(id) && !statuses.containsKey(id)
            && ready(service.state().stations().get(link.from())) && ready(service.state().stations().get(link.to()));
    }

    Status status(String id) {
        RailwayState.Link link = service.state().links().get(id);
        // A station's own status takes priority over the link's; a built link whose endpoint is
        // not yet ready reports as repairing.
        if (link != null) for (String endpoint : List.of(link.from(), link.to())) {
            Status stationStatus = statuses.get("station:" + endpoint);
            if (stationStatus != null) return stationStatus;
            if (link.built() && !ready(service.state().stations().get(endpoint)))
                return new Status(Phase.REPAIRING, "Проверка станции", null);
        }
        // With no stored status the link reports READY if available and BUILDING otherwise.
        return statuses.getOrDefault(id, new Status(available(id) ? Phase.READY : Phase.BUILDING, "", null));
    }

    void requestRepair(String id, int fragment) {
        RailwayState.Link link = service.state().links().get(id);
        // Unbuilt or unaudited links are left to the normal build pass in tick instead.
        if (link == null || !link.built() || !auditedLinks.contains(id)) return;
        // Fragments are 8 blocks long; for example a 20-block path gives ceil(2.5) = 3 fragments,
        // indexed 0 to 2.
        int count = (int) Math.ceil(pathFor(link).length() / 8.0);
        // Queues the fragment and its neighbours, clamped to the path; fragment 0 of 3 queues 0
        // and 1.
        for (int index = Math.max(0, fragment - 1); index <= Math.min(count - 1, fragment + 1); index++) {
            // When the queue holds 256 entries, the link loses its audit so tick rebuilds and
            // re-verifies the whole link instead.
            if (repairs.size() >= 256) {
                auditedLinks.remove(id);
                break;
            }
            repairs.add(new Repair(id, index));
        }
        statuses.putIfAbsent(id, new Status(Phase.REPAIRING, "Проверка и ремонт пути", null));
    }

    boolean keepsDry(BlockPos pos) {
        return planned(pos, RailwayBuilder::dry);
    }

    boolean removesKelp(BlockPos pos) {
        return planned(pos, RailwayPlanStore::removesKelp);
    }

    /**
     * Checks station plans within 64 blocks horizontally first, then plans of fragments whose
     * clearance covers pos, and tests the predicate on each loaded plan.
     */
    private boolean planned(BlockPos pos, BiPredicate<RailwayPlanStore.Plan, BlockPos> predicate) {
        RailwayState state = service.state();
        for (RailwayState.Station station : state.stations().values()) {
            if (Math.abs(pos.getX() - station.cell().x(state.spacing())) <= 64
                && Math.abs(pos.getZ() - station.cell().z(state.spacing())) <= 64
                && predicate.test(protectedPlan(stationKey(station)), pos)) return true;
        }
        refreshGeometry();
        if (clearance == null) return false;
        for (RailClearance.Segment section : clearance.fragmentsAt(pos)) {
            // The fragment's middle point (start plus 4, capped at the path length) is the
            // reference for the distance window below.
            RailwayState.Point point = section.path().position(Math.min(section.path().length(), section.fragment() * 8.0 + 4.0));
            if (Math.abs(pos.getY() - point.y()) > 16 || Math.abs(pos.getX() - point.x()) > 20 || Math.abs(pos.getZ() - point.z()) > 20) continue;
            if (predicate.test(protectedPlan(fragmentKey(state.links().get(section.link()), section.fragment())), pos)) return true;
        }
        return false;
    }

    private RailwayPlanStore.Plan protectedPlan(String key) {
        RailwayPlanStore.Plan current = plans.load(key);
        // Falls back to the same key with a "v2:" prefix when no "v3:" plan is stored.
        return current != null ? current : plans.load(key.replaceFirst("^v3:", "v2:"));
    }

    private static boolean dry(RailwayPlanStore.Plan plan, BlockPos pos) {
        // True only when the plan changes pos to a state without fluid; no plan or no change there
        // gives false.
        RailwayPlanStore.Change change = plan == null ? null : plan.index().get(pos);
        return change != null && change.after().getFluidState().isEmpty();
    }

    void blockChanged(BlockPos pos) {
        // Edits made by this mod's own construction are ignored, so building never triggers its
        // own repairs.
        if (RailwayConstruction.changing()) return;
        for (RailwayState.Station station : service.state().stations().values()) {
            // Only audited stations are rechecked; an unaudited one is already due for a rebuild.
            String audit = station.cell().id() + ":" + station.stage();
            if (!auditedStations.contains(audit)) continue;
            int x = station.cell().x(service.state().spacing()), z = station.cell().z(service.state().spacing());
            if (Math.abs(pos.getX() - x) > 64 || Math.abs(pos.getZ() - z) > 64) continue;
            RailwayPlanStore.Plan plan = plans.load(stationKey(station));
            RailwayPlanStore.Change change = plan == null ? null : plan.index().get(pos);
            BlockState current = server.overworld().getBlockState(pos);
            BlockState expected = change == null ? null : stationTarget(station, pos, change.after());
            // Air-planned spots that now hold a natural, dry block with no collision shape are not
            // damage.
            boolean harmless = expected != null && expected.isAir()
                && RailwayRepairPolicy.natural(current) && current.getFluidState().isEmpty() && current.getCollisionShape(server.overworld(), pos).isEmpty();
            // Removing the audit makes tick rebuild the station; rail blocks, blocks owned by a
            // road fragment, and planned track spots never trigger this.
            if (!harmless && change != null && !RailwayRepairPolicy.equivalent(current, expected)
                && !current.is(Railway.NETWORK_RAIL) && !roadOwns(pos, current) && !change.after().is(Railway.TRACK))
                auditedStations.remove(audit);
        }
        if (clearance == null) return;
        for (RailClearance.Segment section : clearance.fragmentsAt(pos)) {
            if (!auditedLinks.contains(section.link())) continue;
            RailwayState.Point point = section.path().position(Math.min(section.path().length(), section.fragment() * 8.0 + 4.0));
            // A tighter window than planned uses: 8 blocks vertically and 14 horizontally from the
            // fragment's middle.
            if (Math.abs(pos.getY() - point.y()) > 8 || Math.abs(pos.getX() - point.x()) > 14 || Math.abs(pos.getZ() - point.z()) > 14) continue;
            BlockState current = server.overworld().getBlockState(pos);
            // Network rail is never treated as damage here.
            if (current.is(Railway.NETWORK_RAIL)) continue;
            RailwayState.Point start = section.path().position(section.fragment() * 8.0);
            // The fragment's start block holds its rail marker; any other block there counts as
            // missing rail.
            boolean missingRail = pos.equals(BlockPos.containing(start.x(), start.y(), start.z()));
            RailwayState.Link link = service.state().links().get(section.link());
            RailwayPlanStore.Plan plan = plans.load(fragmentKey(link, section.fragment()));
            RailwayPlanStore.Change change = plan == null ? null : plan.index().get(pos);
            boolean body = clearance.contains(pos);
            boolean damaged = false;
            if (change != null) {
                BlockState expected = change.after();
                // Inside the car body, planned solid blocks are replaced by air unless the spot
                // belongs to a station platform.
                if (!expected.isAir() && body && !platform(pos)) expected = Blocks.AIR.defaultBlockState();
                boolean harmless = expected.isAir() && RailwayRepairPolicy.natural(current) && current.getFluidState().isEmpty()
                    && current.getCollisionShape(server.overworld(), pos).isEmpty();
                // A planned-air spot outside the body counts as damaged only if no road fragment
                // owns its current block; planned solids count whenever they differ.
                damaged = !RailwayRepairPolicy.equivalent(current, expected) && !harmless
                    && (expected.isAir() ? body || !roadOwns(pos, current) : true);
            } else {
                // With no planned change, only a colliding block inside the car body is damage.
                damaged = body && !server.overworld().getBlockState(pos).getCollisionShape(server.overworld(), pos).isEmpty();
            }
            if (!missingRail && !damaged) continue;
            requestRepair(section.link(), section.fragment());
        }
    }

    /**
     * Runs at most one unit of work each call, in priority order: repair, station, link,
     * background check.
     */
    void tick() {
        LandState land = LandService.get(server).state();
        if (occupiedRevision != land.revision()) {
            occupiedRevision = land.revision();
            occupied = RailwayPlanner.occupied(land);
        }
        refreshGeometry();
        // An active repair runs alone until it completes or is blocked.
        if (repairing != null) { repair(); finishRepairInterruption(); return; }
        Repair nextRepair = repairs.stream().filter(r -> retryReady(r.link())).findFirst().orElse(null);
        if (nextRepair != null) {
            // The link in progress is saved and cleared, so repair's fragment call starts with a
            // fresh plan and pose.
            interruptedByRepair = checkpoint();
            repairing = nextRepair;
            linkId = null; stationId = null; currentPlan = null; placementIndex = 0; verificationPose = 0; settleUntil = 0;
            repair();
            finishRepairInterruption();
            return;
        }
        RailwayState state = service.state();
        // Stations are taken in cell order; one that is not structure-ready or not audited for its
        // stage, and whose retry time has passed, comes first.
        RailwayState.Station station = state.stations().values().stream()
            .filter(s -> (!s.structureReady() || !auditedStations.contains(s.cell().id() + ":" + s.stage())) && retryReady("station:" + s.cell().id()))
            .sorted(Comparator.comparing(RailwayState.Station::cell)).findFirst().orElse(null);
        if (station != null) {
            buildStation(station);
            // When the station finishes or is blocked, stationId is null and the link it
            // interrupted resumes; the placement index restarts at 0, and changes already in place
            // pass as equivalent.
            if (stationId == null && interruptedByStation != null) { resume(interruptedByStation); interruptedByStation = null; placementIndex = 0; verificationPose = 0; settleUntil = 0; }
            return;
        }
        RailwayState.Link link = state.links().values().stream()
            .filter(l -> (!l.built() || !auditedLinks.contains(l.id())) && ready(state.stations().get(l.from())) && ready(state.stations().get(l.to())) && retryReady(l.id()))
            .sorted(Comparator.comparing(RailwayState.Link::built).thenComparing(l -> l.id())).findFirst().orElse(null);
        if (link != null) { buildLink(link); return; }
        // With nothing else to do, every 20 ticks one fragment of one available link is queued for
        // a check.
        if (now() >= nextBackground && !state.links().isEmpty()) {
            nextBackground = now() + 20;
            List<RailwayState.Link> links = state.links().values().stream().filter(l -> available(l.id())).sorted(Comparator.comparing(RailwayState.Link::id)).toList();
            if (!links.isEmpty()) {
                RailwayState.Link current = links.get(Math.floorMod(backgroundLink++, links.size()));
                int fragments = (int) Math.ceil(pathFor(current).length() / 8.0);
                // After each full pass over the links the fragment index advances; with 3 links,
                // the third pick makes backgroundLink 3 and moves every link to its next fragment.
                if (backgroundLink % links.size() == 0) backgroundFragment++;
                repairs.add(new Repair(current.id(), Math.floorMod(backgroundFragment, fragments)));
            }
        }
    }

    private void refreshGeometry() {
        Map<String, RailwayState.Link> links = service.state().links();
        // A reference comparison: the map is re-examined only when service returns a different map
        // object.
        if (clearanceLinks == links) return;
        clearanceLinks = links;
        HashMap<String, String> next = new HashMap<>();
        for (RailwayState.Link link : links.values()) if (link.terrainReady()) next.put(link.id(), RailwayPlanStore.fingerprint(link.points()));
        if (next.equals(geometries)) return;
        HashSet<String> changed = new HashSet<>();
        changed.addAll(geometries.keySet());
        changed.addAll(next.keySet());
        // Keeps ids that were added, removed or re-fingerprinted.
        changed.removeIf(id -> Objects.equals(next.get(id), geometries.get(id)));
        RailClearance old = clearance;
        clearance = new RailClearance(links.values());
        for (String id : changed) {
            HashSet<String> affected = new HashSet<>(clearance.touching(id));
            if (old != null) affected.addAll(old.touching(id));
            // Links that touch a changed link in the old or the new clearance lose their audit and
            // get rebuilt.
            auditedLinks.removeAll(affected);
        }
        geometries = Map.copyOf(next);
    }

    private Map<String, RailwayState.Link> clearanceLinks;

    private boolean ready(RailwayState.Station station) {
        // Only ACTIVE or BUILDING stations can anchor links; other stages never count as ready.
        return station.structureReady() && auditedStations.contains(station.cell().id() + ":" + station.stage())
            && (station.stage() == RailwayState.Stage.ACTIVE || station.stage() == RailwayState.Stage.BUILDING);
    }

    boolean upToDate() {
        RailwayState state = service.state();
        return state.stations().values().stream().allMatch(s -> s.structureReady() && auditedStations.contains(s.cell().id() + ":" + s.stage()))
            && state.links().values().stream().filter(l -> ready(state.stations().get(l.from())) && ready(state.stations().get(l.to())))
            .allMatch(l -> l.built() && available(l.id()));
    }

    private String stationKey(RailwayState.Station station) {
        // BUILDING shares the ACTIVE plan; the key also holds height and spacing, so changing
        // either creates a new plan.
        String stage = station.stage() == RailwayState.Stage.BUILDING ? "ACTIVE" : station.stage().name();
        return "v3:station:" + station.cell().id() + ":" + station.y() + ":" + service.state().spacing() + ":" + stage;
    }

    private String fragmentKey(RailwayState.Link link, int fragment) {
        return "v3:line:" + link.id() + ":" + geometries.get(link.id()) + ":" + fragment;
    }

    private void buildStation(RailwayState.Station station) {
        // A link in progress is saved before the station takes the shared fields over.
        if (linkId != null) { interruptedByStation = checkpoint(); linkId = null; currentPlan = null; placementIndex = 0; }
        String id = "station:" + station.cell().id();
        // Occupancy is computed fresh here, not taken from the cached occupied set.
        if (!RailwayPlanner.stationFits(station.cell(), service.state().spacing(), RailwayPlanner.occupied(LandService.get(server).state()))) {
            blocked(id, "Станция пересекает владение", StationStructure.terminal(station, service.state().spacing())); return;
        }
        if (!loaded(StationStructure.terminal(station, service.state().spacing()), 3)) return;
        // A plan is loaded or created again only when the station, its stage, or the current plan
        // changes.
        if (!station.cell().id().equals(stationId) || station.stage() != stationStage || currentPlan == null) {
            stationId = station.cell().id(); stationStage = station.stage(); placementIndex = 0;
            String key = stationKey(station);
            currentPlan = plans.load(key);
            if (currentPlan == null) {
                // With no stored plan, it waits while terrain near a spot 11 blocks south of the
                // station centre is still settling before taking a snapshot.
                if (RailwayConstruction.terrainSettling(server.overworld(), new BlockPos(station.cell().x(service.state().spacing()), station.y(), station.cell().z(service.state().spacing()) + 11), 40)) return;
                currentPlan = plans.create(key, server.overworld(), StationStructure.groundedPlan(server.overworld(), station, service.state().spacing()));
            }
        }
        int count = 0; long deadline = System.nanoTime() + 3_000_000L;
        while (placementIndex < currentPlan.changes().size() && count++ < budget && System.nanoTime() < deadline) {
            RailwayPlanStore.Change change = currentPlan.changes().get(placementIndex);
            // apply has already called blocked; clearing stationId makes the next attempt reload
            // the plan.
            if (!apply(change, currentPlan.accepted(), true, id)) { currentPlan = null; stationId = null; return; }
            placementIndex++;
        }
        if (placementIndex < currentPlan.changes().size()) return;
        // Signs are placed and the audit recorded only after every change has been applied and the
        // plan accepted.
        plans.accept(currentPlan); currentPlan = null;
        StationStructure.signs(server.overworld(), station, service.state().spacing());
        if (!station.structureReady()) service.commit(service.state().withStation(station.withStructure(true)), null);
        auditedStations.add(station.cell().id() + ":" + station.stage());
        recoveringStations.remove(station.cell().id()); stationId = null; statuses.remove(id); attempts.remove(id);
    }

    private void buildLink(RailwayState.Link link) {
        // Height profiling must finish before any fragment plan exists, since plan keys depend on
        // terrain-ready geometry.
        if (!link.built() && !link.terrainReady()) {
            statuses.put(link.id(), new Status(Phase.BUILDING, "Подготовка трассы", null));
            profileTerrain(link); return;
        }
        // A different link resets all progress; the same link keeps its fragment index and
        // verification state across ticks.
        if (!link.id().equals(linkId)) {
            linkId = link.id();
            path = pathFor(link);
            fragmentIndex = 0; placementIndex = 0; currentPlan = null; verifying = false; verificationPose = 0; settleUntil = 0;
        }
        statuses.put(link.id(), new Status(verifying ? Phase.VERIFYING : Phase.BUILDING, verifying ? "Проверка проходимости" : "Строительство пути", null));
        path = pathFor(link);
        int fragments = (int) Math.ceil(path.length() / 8.0);
        if (fragmentIndex >= fragments) {
            // The first pass builds every fragment; the second goes over them again from 0 with
            // verification on, after a 2-tick settle.
            if (!verifying) { verifying = true; fragmentIndex = 0; placementIndex = 0; verificationPose = 0; currentPlan = null; settleUntil = now() + 2; return; }
            // Completing a link also activates any end station still in BUILDING; the state is
            // committed only the first time the link becomes built.
            RailwayState next = service.state().withLink(link.complete());
            for (String id : List.of(link.from(), link.to())) {
                RailwayState.Station station = next.stations().get(id);
                if (station.stage() == RailwayState.Stage.BUILDING) next = next.withStation(station.activate().withStructure(true));
            }
            if (!link.built()) service.commit(next, null);
            auditedLinks.add(link.id());
            recoveringLinks.remove(link.id());
            statuses.remove(link.id()); attempts.remove(link.id());
            LoggerFactory.getLogger("elrirel").info("Railway {}: full route accepted, layout {}", link.id(), NetworkRailBlockEntity.LAYOUT);
            linkId = null; currentPlan = null;
            return;
        }
        // fragmentIndex advances only when fragment reports the fragment fully done; otherwise the
        // same fragment continues next tick.
        if (!fragment(link, fragmentIndex, verifying)) return;
        fragmentIndex++; placementIndex = 0; verificationPose = 0; currentPlan = null; settleUntil = 0;
    }

    private boolean fragment(RailwayState.Link link, int index, boolean verify) {
        // For example, on a 20-block path fragment 2 covers 16 to 20, and its marker is the block
        // at distance 16.
        double start = index * 8.0, end = Math.min(path.length(), start + 8.0);
        RailwayState.Point p = path.position(start);
        BlockPos marker = BlockPos.containing(p.x(), p.y(), p.z());
        if (!loaded(marker, 2)) return false;
        if (currentPlan == null) {
            currentPlan = plans.load(fragmentKey(link, index));
            if (currentPlan == null) {
                // A missing plan is created only after terrain near the marker has stopped
                // settling, so the recorded before-states are stable.
                if (RailwayConstruction.terrainSettling(server.overworld(), marker, 20)) return false;
                List<StationStructure.Placement> placements = corridor(start, end);
                Set<Plot> occupied = RailwayPlanner.occupied(LandService.get(server).state());
                // Any planned block inside an occupied plot blocks the fragment before anything is
                // placed.
                if (placements.stream().anyMatch(b -> occupied.contains(Plot.containing(b.position().getX(), b.position().getZ())))) {
                    blocked(link.id(), "Путь пересекает владение", marker); return false;
                }
                currentPlan = plans.create(fragmentKey(link, index), server.overworld(), placements);
            }
        }
        int count = 0; long deadline = System.nanoTime() + 3_000_000L;
        while (placementIndex < currentPlan.changes().size() && count++ < budget && System.nanoTime() < deadline) {
            RailwayPlanStore.Change change = currentPlan.changes().get(placementIndex);
            if (!apply(change, currentPlan.accepted(), false, link.id())) return false;
            placementIndex++;
        }
        if (placementIndex < currentPlan.changes().size()) return false;
        // The marker needs a rail block entity with this link and fragment in its current layout;
        // otherwise one is placed or refreshed.
        if (!(server.overworld().getBlockEntity(marker) instanceof NetworkRailBlockEntity existing) || !existing.currentLayout(link.id(), index)) {
            BlockState current = server.overworld().getBlockState(marker);
            // Only network rail, a natural block or plain track may be replaced by the marker
            // rail.
            if (!current.is(Railway.NETWORK_RAIL) && !RailwayRepairPolicy.natural(current) && !current.is(Railway.TRACK)) {
                blocked(link.id(), "Посторонний блок на месте рельса", marker); return false;
            }
            if (!current.is(Railway.NETWORK_RAIL)) RailwayConstruction.setBlock(server.overworld(), marker, Railway.NETWORK_RAIL.defaultBlockState());
            NetworkRailBlockEntity entity = (NetworkRailBlockEntity) server.overworld().getBlockEntity(marker);
            ArrayList<RailwayState.Point> points = new ArrayList<>();
            // Path points at each whole block from start, plus the exact end, stored relative to
            // the marker.
            for (double d = start; d < end; d += 1) points.add(relative(path.position(d), marker));
            points.add(relative(path.position(end), marker));
            entity.add(new NetworkRailBlockEntity.Fragment(link.id(), index, points));
        }
        currentPlan = plans.accept(currentPlan);
        if (!verify) return true;
        // The first verification call only starts a 2-tick wait, so blocks placed just now can
        // settle.
        if (settleUntil == 0) { settleUntil = now() + 2; return false; }
        if (now() < settleUntil) return false;
        int samples = 0;
        // Up to 17 poses at half-block spacing cover the 8-block fragment; verificationPose
        // persists, so a run cut short by the deadline resumes on the next call.
        while (verificationPose <= 16 && samples < 17 && System.nanoTime() < deadline) {
            double d = Math.min(end, start + verificationPose * .5);
            // Poses within 20 blocks of either path end are skipped and not checked.
            if (d < 20 || d > path.length() - 20) {
                samples++;
                verificationPose++;
                continue;
            }
            RailPath.Pose pose = path.sample(d);
            // Rejects pitch steeper than a rise of 1 block in 16, about 3.58 degrees, with a small
            // tolerance.
            if (Math.abs(pose.pitch()) > Math.atan(1D / 16D) + 1.0E-6) { blocked(link.id(), "Слишком крутой уклон", marker); return false; }
            boolean[] collision = {false};
            // Each box of the car body must lie inside the world border and touch no block
            // collision.
            RailClearance.body(pose, 0, box -> {
                if (!server.overworld().getWorldBorder().isWithinBounds(box) || server.overworld().getBlockCollisions(null, box).iterator().hasNext()) collision[0] = true;
            });
            if (collision[0]) { blocked(link.id(), "Препятствие в габарите вагона", BlockPos.containing(pose.position().x(), pose.position().y(), pose.position().z())); return false; }
            samples++;
            verificationPose++;
        }
        // True only once all 17 poses have passed.
        return verificationPose > 16;
    }

    /**
     * Brings one position to its planned state if allowed; returns false after calling blocked
     * when a foreign block or an occupied plot is in the way.
     */
    private boolean apply(RailwayPlanStore.Change original, boolean accepted, boolean station, String id) {
        BlockPos pos = original.position();
        BlockState current = server.overworld().getBlockState(pos), expected = original.after();
        if (station) expected = stationTarget(service.state().stations().get(stationId), pos, expected);
        if (current.is(Railway.NETWORK_RAIL)) return true;
        // For a link, a planned-air spot outside any clearance that a road fragment owns keeps
        // that fragment's block.
        if (!station && expected.isAir() && !clearance.contains(pos) && roadOwns(pos, current)) return true;
        if (station && roadOwns(pos, current)) return true;
        // Station track on the lane used by a connected, terrain-ready link is not placed, and
        // existing track there is cleared, leaving room for the link's rail.
        if (station && expected.is(Railway.TRACK)) {
            boolean connected = service.state().links().values().stream().anyMatch(l -> l.terrainReady() && (l.from().equals(stationId) || l.to().equals(stationId))
                && pos.getZ() == HexCell.parse(stationId).z(service.state().spacing()) + StationStructure.lane(HexCell.parse(stationId), HexCell.parse(l.from().equals(stationId) ? l.to() : l.from())));
            if (connected) {
                if (current.is(Railway.TRACK)) RailwayConstruction.setBlock(server.overworld(), pos, Blocks.AIR.defaultBlockState());
                return true;
            }
        }
        // Nothing solid may stand inside a clearance except station platform blocks.
        if (!expected.isAir() && clearance != null && clearance.contains(pos) && !platform(pos)) expected = Blocks.AIR.defaultBlockState();
        if (RailwayRepairPolicy.equivalent(current, expected)) return true;
        // Occupancy is checked after the equivalence test, so a spot that already matches never
        // blocks.
        if (occupied.contains(Plot.containing(pos.getX(), pos.getZ()))) {
            blocked(id, "Изменившаяся граница владения", pos);
            return false;
        }
        RailwayPlanStore.Change change = new RailwayPlanStore.Change(pos, original.before(), expected);
        // The block is ours when the plan was accepted before and the spot still holds the planned
        // non-air block.
        boolean owned = accepted && !original.after().isAir() && RailwayRepairPolicy.equivalent(current, original.after());
        // While recovering, a spot that still holds its recorded original block may be
        // overwritten.
        boolean recovery = (station ? recoveringStations.contains(stationId) : recoveringLinks.contains(id))
            && RailwayRepairPolicy.equivalent(current, original.before());
        // Overwrites only when some rule allows it: the repair policy, owned, recovery, settled
        // terrain, or ownership by another road or station plan; otherwise it is logged once and
        // blocked.
        if (!RailwayRepairPolicy.mayRestore(change, current, accepted) && !owned && !recovery
            && !RailwayPlanStore.settledTerrain(currentPlan, pos, current) && !otherRoadOwns(pos, current)) {
            report(id + ":state:" + pos, "Conflict " + pos.toShortString() + ": current=" + current + ", original=" + original.before() + ", target=" + expected + ", accepted=" + accepted);
            blocked(id, "Посторонний блок: автоматическое удаление запрещено", pos);
            return false;
        }
        RailwayConstruction.setBlock(server.overworld(), pos, expected);
        return true;
    }

    /**
     * For a submerged station, surface-passage spots are cleared to air whatever the plan says.
     */
    private BlockState stationTarget(RailwayState.Station station, BlockPos pos, BlockState expected) {
        if (RailwayWaters.surfacePassage(server.overworld().getSeaLevel(), station, service.state().spacing(), pos)
            && RailwayWaters.submerged(server.overworld(), station, service.state().spacing())) return Blocks.AIR.defaultBlockState();
        return expected;
    }

    private boolean otherRoadOwns(BlockPos pos, BlockState state) {
        if (roadOwns(pos, state)) return true;
        return stationOwns(pos, state);
    }

    /**
     * True when any fragment plan whose clearance covers pos owns the current block there.
     */
    private boolean roadOwns(BlockPos pos, BlockState state) {
        if (clearance == null) return false;
        for (RailClearance.Segment section : clearance.fragmentsAt(pos)) {
            RailwayState.Link link = service.state().links().get(section.link());
            if (plans.owns(plans.load(fragmentKey(link, section.fragment())), pos, state)) return true;
        }
        return false;
    }

    private boolean stationOwns(BlockPos pos, BlockState state) {
        for (RailwayState.Station station : service.state().stations().values()) {
            int x = station.cell().x(service.state().spacing()), z = station.cell().z(service.state().spacing());
            if (Math.abs(pos.getX() - x) > 64 || Math.abs(pos.getZ() - z) > 64) continue;
            // Checks the plans of the RUINS, RESTORING and ACTIVE stages, since the block may come
            // from any of them.
            if (Stream.of("RUINS", "RESTORING", "ACTIVE").anyMatch(stage -> plans.owns(plans.load("v3:station:" + station.cell().id()
                + ":" + station.y() + ":" + service.state().spacing() + ":" + stage), pos, state))) return true;
        }
        return false;
    }

    private void repair() {
        Repair task = repairing;
        RailwayState.Link link = service.state().links().get(task.link());
        // A deleted link drops its task and frees the repair slot.
        if (link == null) { repairs.remove(task); repairing = null; currentPlan = null; return; }
        path = pathFor(link);
        // Repairs always verify; on false the task stays active and is retried next tick, unless
        // blocked cleared repairing.
        if (fragment(link, task.fragment(), true)) {
            repairs.remove(task); repairing = null; currentPlan = null; placementIndex = 0; verificationPose = 0; settleUntil = 0;
            // The link's status is cleared only when no repairs for it remain queued.
            if (repairs.stream().noneMatch(r -> r.link().equals(task.link()))) { statuses.remove(task.link()); attempts.remove(task.link()); }
        }
    }

    private void blocked(String id, String reason, BlockPos pos) {
        int tries = attempts.merge(id, 1, Integer::sum);
        // The first two failures wait 100 ticks and the third and later ones 1200; for example, a
        // third block at tick 500 retries at 1700.
        retryAt.put(id, now() + (tries >= 3 ? 1200 : 100));
        statuses.put(id, new Status(Phase.BLOCKED, reason, pos));
        report(id + ":" + reason + ":" + pos, reason + " @ " + pos.toShortString());
        // All in-progress fields are reset, so the next attempt starts with a fresh plan.
        currentPlan = null; linkId = null; stationId = null; placementIndex = 0;
        verificationPose = 0; settleUntil = 0; repairing = null;
    }

    private void profileTerrain(RailwayState.Link link) {
        if (!link.id().equals(terrainLink)) {
            terrainLink = link.id();
            ground = new double[link.points().size()];
            terrainSample = 0;
        }
        ServerLevel level = server.overworld();
        int count = 0;
        // Samples two path points per tick, continuing across ticks while terrainLink stays on
        // this link.
        while (count < 2 && terrainSample < ground.length) {
            RailwayState.Point p = link.points().get(terrainSample);
            // Ground height plus half a block, clamped to [-58.5, 304.5].
            ground[terrainSample] = Math.clamp(RailwayWaters.height(level, (int) Math.floor(p.x()), (int) Math.floor(p.z())) + .5, -58.5, 304.5);
            count++;
            terrainSample++;
        }
        if (terrainSample == ground.length) {
            // The whole profile is committed at once; the link then becomes terrain-ready and is
            // rebuilt through the normal path.
            service.commit(service.state().withLink(link.withTerrain(RailTerrain.follow(link.points(), ground))), null);
            terrainLink = null;
        }
    }

    private RailwayState.Point relative(RailwayState.Point p, BlockPos origin) {
        return new RailwayState.Point(p.x() - origin.getX(), p.y() - origin.getY(), p.z() - origin.getZ());
    }

    /**
     * Builds the placements for one fragment: track bed, tunnels, embankment supports, shoulders,
     * lights and posts, then clears the car's clearance.
     */
    private List<StationStructure.Placement> corridor(double start, double end) {
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, BlockState> lights = new LinkedHashMap<>();
        ServerLevel level = server.overworld();
        // Samples reach 6 blocks past each end, so the shell overlaps neighbouring fragments and
        // leaves no gaps at the joints.
        double shellStart = Math.max(0, start - 6), shellEnd = Math.min(path.length(), end + 6);
        for (double distance = shellStart; distance <= shellEnd + .01; distance += .5) {
            RailPath.Pose pose = path.sample(Math.min(distance, shellEnd));
            RailwayState.Point p = pose.position();
            // Unit normal to the heading in the horizontal plane; side offsets multiply it.
            double nx = -Math.sin(pose.yaw()), nz = Math.cos(pose.yaw());
            // Approach zone: within 32 blocks in x and 12 in z of a station centre; no tunnels are
            // built there.
            boolean stationApproach = service.state().stations().values().stream().anyMatch(s -> Math.abs(p.x() - s.cell().x(service.state().spacing())) <= 32
                && Math.abs(p.z() - s.cell().z(service.state().spacing())) <= 12);
            int centreX = (int) Math.floor(p.x()), centreY = (int) Math.floor(p.y()), centreZ = (int) Math.floor(p.z());
            boolean nearStation = service.state().stations().values().stream().anyMatch(s -> Math.abs(p.x() - s.cell().x(service.state().spacing())) <= 64
                && Math.abs(p.z() - s.cell().z(service.state().spacing())) <= 64);
            int surface = surface(centreX, centreZ);
            boolean underwater = centreY < level.getSeaLevel() && RailwayWaters.ocean(level, centreX, centreZ);
            // A tunnel is used underwater, or where the generated surface is more than 6 blocks
            // above the track.
            boolean tunnel = !stationApproach && (underwater || surface > centreY + 6);
            if (tunnel) {
                // Tunnel walls are three blocks thick on each side, from 1 below to 6 above the
                // track, with glass from track level up when underwater; the next loop adds the
                // roof.
                for (double side : new double[] { -4.2, -3.8, -3.4, 3.4, 3.8, 4.2 }) for (int dy = -1; dy <= 6; dy++)
                    blocks.put(BlockPos.containing(p.x() + nx * side, centreY + dy, p.z() + nz * side), (underwater && dy >= 0 ? Blocks.GLASS : Blocks.STONE_BRICKS).defaultBlockState());
                for (double side = -4.2; side <= 4.21; side += .4)
                    blocks.put(BlockPos.containing(p.x() + nx * side, centreY + 6, p.z() + nz * side), (underwater ? Blocks.GLASS : Blocks.STONE_BRICKS).defaultBlockState());
            }
            // Underwater, a deepslate floor and a cleared inner space 3.2 blocks to each side keep
            // the tube dry.
            if (underwater && !stationApproach) {
                for (double side = -4.2; side <= 4.21; side += .4)
                    blocks.put(BlockPos.containing(p.x() + nx * side, centreY - 2, p.z() + nz * side), Blocks.DEEPSLATE_BRICKS.defaultBlockState());
                for (double side = -3.2; side <= 3.21; side += .4)
                    for (int dy = 0; dy <= 5; dy++) {
                        BlockPos air = BlockPos.containing(p.x() + nx * side, centreY + dy, p.z() + nz * side);
                        if (!platform(air)) blocks.put(air, Blocks.AIR.defaultBlockState());
                    }
            }
            // The track bed is 4.5 blocks wide: six air blocks above, ballast, then stone bricks,
            // except where a station platform stands.
            for (double side = -2.25; side <= 2.26; side += .25) {
                int x = (int) Math.floor(p.x() + nx * side), z = (int) Math.floor(p.z() + nz * side), y = (int) Math.floor(p.y());
                boolean platform = service.state().stations().values().stream().anyMatch(s -> StationStructure.platform(s, service.state().spacing(), x, z));
                if (!platform) {
                    for (int dy = 0; dy <= 5; dy++) blocks.put(new BlockPos(x, y + dy, z), Blocks.AIR.defaultBlockState());
                    blocks.put(new BlockPos(x, y - 1, z), Railway.BALLAST.defaultBlockState());
                    blocks.put(new BlockPos(x, y - 2, z), Blocks.STONE_BRICKS.defaultBlockState());
                    // Every 16 blocks a centre column of stone bricks runs down to the first solid
                    // block.
                    if (Math.floorMod((int) Math.floor(distance), 16) == 0 && Math.abs(side) < .21)
                        for (int support = y - 3; support >= level.getMinY(); support--) {
                            BlockPos pos = new BlockPos(x, support, z);
                            if (level.getBlockState(pos).isSolidRender()) break;
                            blocks.put(pos, Blocks.STONE_BRICKS.defaultBlockState());
                        }
                }
            }
            // Shoulders, piers, lights and lamp posts are left out within 64 blocks of any
            // station.
            if (!nearStation) {
                for (double side : new double[] { -3.25, -2.75, 2.75, 3.25 }) {
                    BlockPos shoulder = BlockPos.containing(p.x() + nx * side, centreY - 1, p.z() + nz * side);
                    blocks.put(shoulder, (Math.abs(side) > 3.0 ? Blocks.ANDESITE : Railway.BALLAST).defaultBlockState());
                    blocks.put(shoulder.below(), Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                    if (!tunnel && surface < centreY - 2 && Math.abs(side) > 3.0) blocks.put(shoulder.above(), Blocks.STONE_BRICK_WALL.defaultBlockState());
                }
                // On embankments (generated surface more than 2 below the track), 3x3 piers every
                // 16 blocks reach the ground, topped with chiselled stone bricks.
                if (Math.floorMod((int) Math.floor(distance), 16) == 0 && distance == Math.floor(distance) && !tunnel && surface < centreY - 2)
                    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                        for (int y = centreY - 3; y >= level.getMinY(); y--) {
                            BlockPos support = new BlockPos(centreX + dx, y, centreZ + dz);
                            if (level.getBlockState(support).isSolidRender()) break;
                            blocks.put(support, (y == centreY - 3 ? Blocks.CHISELED_STONE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState());
                        }
                // Tunnel lights every 8 blocks underwater or 32 otherwise sit in the wall line;
                // they are kept in a separate map and merged last so they replace wall blocks.
                if (tunnel && Math.floorMod((int) Math.floor(distance), underwater ? 8 : 32) == 0 && distance == Math.floor(distance))
                    lights.put(BlockPos.containing(p.x() + nx * 3.8, centreY + 3, p.z() + nz * 3.8), (underwater ? Blocks.SEA_LANTERN : Blocks.GLOWSTONE).defaultBlockState());
                // Outside tunnels, every 128 blocks a lamp post stands 4.75 blocks out, its
                // foundation running down to solid ground.
                if (!tunnel && Math.floorMod((int) Math.floor(distance), 128) == 0 && distance == Math.floor(distance)) {
                    BlockPos post = BlockPos.containing(p.x() + nx * 4.75, centreY - 1, p.z() + nz * 4.75);
                    for (int y = post.getY(); y >= level.getMinY(); y--) {
                        BlockPos foot = new BlockPos(post.getX(), y, post.getZ());
                        if (level.getBlockState(foot).isSolidRender()) break;
                        blocks.put(foot, Blocks.STONE_BRICKS.defaultBlockState());
                    }
                    blocks.put(post.above(), Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
                    blocks.put(post.above(2), Blocks.SPRUCE_FENCE.defaultBlockState());
                    blocks.put(post.above(3), Blocks.LANTERN.defaultBlockState());
                }
            }
        }
        // putAll after the shell keeps each light's state, replacing any wall block at the same
        // spot.
        blocks.putAll(lights);
        // Solid blocks inside any link's clearance become air, except station platform blocks.
        blocks.replaceAll((pos, state) -> !state.isAir() && clearance.contains(pos) && !platform(pos) ? Blocks.AIR.defaultBlockState() : state);
        // The exact car clearance along this fragment, with 0.15 margin, is cleared last so
        // nothing placed above can block it.
        for (double d = start; d <= end + .5; d += .5)
            RailClearance.blocks(path.sample(Math.min(d, end)), .15, pos -> {
                if (!platform(pos)) blocks.put(pos, Blocks.AIR.defaultBlockState());
            });
        return RailwayConstruction.withoutOrphanLeaves(level, blocks.entrySet().stream().map(e -> new StationStructure.Placement(e.getKey(), e.getValue())).toList());
    }

    /**
     * Station platform footprint, counted only up to one block above the station's height.
     */
    private boolean platform(BlockPos pos) {
        return service.state().stations().values().stream().anyMatch(s -> pos.getY() <= s.y() + 1
            && StationStructure.platform(s, service.state().spacing(), pos.getX(), pos.getZ()));
    }

    /**
     * Logs the message the first time its key is seen; later calls with the same key are silent.
     */
    private void report(String id, String message) {
        if (reported.add(id)) LoggerFactory.getLogger("elrirel").warn("Railway {}: {}", id, message);
    }
}
