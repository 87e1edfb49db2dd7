/*
 * Holds an immutable snapshot of land ownership and progress: claims, starter homes, escrowed
 * items, research profiles, expeditions, station configurations, prepared starter plots,
 * supply-order deadlines and the railway network. The canonical constructor checks every rule that
 * spans these collections and upgrades data from schema versions 1 through 10 by filling absent
 * parts with empty values. Each with* method and delivered copies only the collection it changes,
 * adds one to revision, and rebuilds through that constructor. A change that breaks any rule
 * therefore throws IllegalArgumentException instead of producing a state. Nested records model
 * claims, homes, stations and staged expeditions.
 */
package ru.elrirel.land;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.elrirel.railway.RailwayState;
import ru.elrirel.railway.StarterDistrict;
import ru.elrirel.research.ResearchCatalog;
import ru.elrirel.research.ResearchProfile;
import ru.elrirel.terminal.SupplyOrders;

/**
 * After validation every component is stored as an unmodifiable copy. revision is 0 in empty() and
 * grows by exactly one on each with* or delivered call. schemaVersion always reads back as 11,
 * whatever version was passed in.
 */
public record LandState(int schemaVersion, long revision, List<Claim> claims, List<Home> homes, Map<UUID, Map<String, Integer>> escrow,
                        Map<UUID, ResearchProfile> research,
                        Map<UUID, Expedition> expeditions,
                        List<StationConfiguration> stationConfigurations,
                        List<PreparedStarter> preparedStarters,
                        Map<UUID, Map<String, Long>> supplyOrders,
                        RailwayState railway) {
    /**
     * Checks run in a fixed order: presence per schema version, then normalization and copying,
     * then cross-collection rules. Those rules depend on sets built earlier: claimed plots are
     * collected before expedition sites, and expedition sites before prepared starters.
     */
    public LandState {
        // Each later version makes one more component mandatory. For example, version 4 data must
        // supply research and expeditions, but may omit station configurations, prepared starters,
        // supply orders and the railway.
        if (schemaVersion < 1 || schemaVersion > 11 || revision < 0) {
            throw new IllegalArgumentException("Invalid land schema/revision");
        }
        if (schemaVersion >= 2 && research == null) {
            throw new IllegalArgumentException("Missing research profiles");
        }
        if (schemaVersion >= 3 && expeditions == null) {
            throw new IllegalArgumentException("Missing expeditions");
        }
        if (schemaVersion >= 5 && stationConfigurations == null) {
            throw new IllegalArgumentException("Missing station configurations");
        }
        if (schemaVersion >= 6 && preparedStarters == null) {
            throw new IllegalArgumentException("Missing prepared starter plots");
        }
        if (schemaVersion >= 7 && supplyOrders == null) {
            throw new IllegalArgumentException("Missing supply orders");
        }
        // Absent optional parts become empty immutable collections. Map.copyOf and List.copyOf
        // also reject null keys, values or elements with a NullPointerException.
        research = research == null ? Map.of() : Map.copyOf(research);
        expeditions = expeditions == null ? Map.of() : Map.copyOf(expeditions);
        stationConfigurations = stationConfigurations == null ? List.of() : List.copyOf(stationConfigurations);
        preparedStarters = preparedStarters == null ? List.of() : List.copyOf(preparedStarters);
        // Each owner's orders are checked before copying: every id must be known to SupplyOrders
        // and carry a positive ready time. A stored deadline is therefore never 0, which lets
        // orderReadyAt use 0 to mean no order.
        var copiedOrders = new HashMap<UUID, Map<String, Long>>();
        if (supplyOrders != null) {
            supplyOrders.forEach((owner, orders) -> {
                if (owner == null || orders == null) {
                    throw new IllegalArgumentException("Invalid supply orders owner");
                }
                orders.forEach((id, readyAt) -> {
                    if (!SupplyOrders.known(id)
                            || readyAt == null
                            || readyAt <= 0) {
                        throw new IllegalArgumentException("Invalid supply order deadline");
                    }
                });
                copiedOrders.put(owner, Map.copyOf(orders));
            });
        }
        supplyOrders = Map.copyOf(copiedOrders);
        if (schemaVersion >= 10 && railway == null) {
            throw new IllegalArgumentException("Missing railway network");
        }
        // Older data without a network gets an empty one, so the railway accessor never returns
        // null.
        railway = railway == null ? RailwayState.empty() : railway;
        // The version is overwritten only after the presence checks, so an older snapshot is
        // upgraded to 11 when it is constructed.
        schemaVersion = 11;
        claims = List.copyOf(claims);
        homes = List.copyOf(homes);
        // Every escrow item id must pass LandRules.allowedItem, and every count must lie in
        // 1..1000000000. An owner with an empty item map passes here unchanged, whereas withItems
        // removes such owners instead.
        var copied = new HashMap<UUID, Map<String, Integer>>();
        escrow.forEach((id, items) -> {
            items.forEach((item, count) -> {
                if (!LandRules.allowedItem(item) || count <= 0 || count > 1000000000) {
                    throw new IllegalArgumentException("Invalid escrow item/count");
                }
            });
            copied.put(id, Map.copyOf(items));
        });
        escrow = Map.copyOf(copied);
        // Each plot may be claimed once, and a region id is bound to the first owner seen for it.
        // For example, claims (P1, A, R) then (P2, B, R) throw Shared region. A region's claim
        // count may not exceed LandRules.MAX_REGION.
        var plots = new HashSet<Plot>();
        var regionOwners = new HashMap<UUID, UUID>();
        var regionSizes = new HashMap<UUID, Integer>();
        for (var claim : claims) {
            if (claim.plot == null || claim.owner == null || claim.region == null || !plots.add(claim.plot)) {
                throw new IllegalArgumentException("Invalid/duplicate claim");
            }
            var previous = regionOwners.putIfAbsent(claim.region, claim.owner);
            if (previous != null && !previous.equals(claim.owner)) {
                throw new IllegalArgumentException("Shared region");
            }
            if (regionSizes.merge(claim.region, 1, Integer::sum) > LandRules.MAX_REGION) {
                throw new IllegalArgumentException("Oversize region");
            }
        }
        // Each owner has at most one home. Its block must lie inside its plot with y from -63 to
        // 318, and the same owner must hold the claim on that plot.
        var owners = new HashSet<UUID>();
        for (var home : homes) {
            if (!owners.add(home.owner) || !Plot.containing(home.x, home.z).equals(home.plot)
                    || home.y < -63
                    || home.y > 318
                    || claims.stream().noneMatch(claim -> claim.plot.equals(home.plot)
                            && claim.owner.equals(home.owner))) {
                throw new IllegalArgumentException("Invalid starter home");
            }
        }
        // Tower, camp and mine plots must be distinct across all expeditions, and none may be a
        // claimed plot. expeditionPlots is also used by the prepared-starter check below.
        var expeditionPlots = new HashSet<Plot>();
        for (var expedition : expeditions.entrySet()) {
            if (expedition.getKey() == null
                    || expedition.getValue() == null
                    || !expeditionPlots.add(expedition.getValue().plot())
                    || plots.contains(expedition.getValue().plot())) {
                throw new IllegalArgumentException("Invalid or shared expedition tower");
            }
            var camp = expedition.getValue().campPlot();
            if (camp != null && (!expeditionPlots.add(camp) || plots.contains(camp))) {
                throw new IllegalArgumentException("Invalid or shared expedition camp");
            }
            var mine = expedition.getValue().minePlot();
            if (mine != null && (!expeditionPlots.add(mine) || plots.contains(mine))) {
                throw new IllegalArgumentException("Invalid or shared expedition mine");
            }
        }
        // Observatories are checked in a second pass, after every tower, camp and mine site is
        // already in the set. The outcome therefore does not depend on map iteration order: an
        // observatory on another owner's camp plot is rejected whichever expedition is visited
        // first.
        for (var expedition : expeditions.values()) {
            if (expedition.observatory() != null) {
                var observatory = expedition.observatory().plot();
                if (!expeditionPlots.add(observatory) || plots.contains(observatory)) {
                    throw new IllegalArgumentException("Shared observatory site");
                }
            }
        }
        // Configurations are unique by block position alone, whatever their owner or kind, with
        // keys such as "10:64:-5". The owner must also claim the plot containing that block, and
        // each module id must appear in ResearchCatalog.MODULES for the same station kind.
        var configurationKeys = new HashSet<String>();
        for (var configuration : stationConfigurations) {
            var key = configuration.x + ":" + configuration.y + ":" + configuration.z;
            if (!configurationKeys.add(key)
                    || claims.stream().noneMatch(claim -> claim.owner.equals(configuration.owner)
                            && claim.plot.equals(Plot.containing(configuration.x, configuration.z)))) {
                throw new IllegalArgumentException("Invalid, duplicate or foreign station configuration");
            }
            for (var module : configuration.modules) {
                if (ResearchCatalog.MODULES.stream().noneMatch(candidate ->
                        candidate.id().equals(module) && candidate.station().equals(configuration.kind))) {
                    throw new IllegalArgumentException("Unknown station module");
                }
            }
        }
        // Checked first so the pairwise spacing test below runs over a bounded number of entries.
        if (preparedStarters.size() > StarterPlotPool.CAPACITY) {
            throw new IllegalArgumentException("Too many prepared starter plots");
        }
        var preparedPlots = new HashSet<Plot>();
        // Copied into a local because the railway parameter is reassigned above, and a lambda may
        // capture only effectively final locals.
        var district = railway;
        // A prepared spot must be listed once and sit on a plot that is neither claimed nor an
        // expedition site; observatory sites are in expeditionPlots too. Its offset from the plot
        // origin, plot index times Plot.SIZE, must fall in [4, 28) on both x and z.
        for (var prepared : preparedStarters) {
            if (prepared == null
                    || prepared.plot == null
                    || !preparedPlots.add(prepared.plot)
                    || !Plot.containing(prepared.x, prepared.z).equals(prepared.plot)
                    // The starter spot keeps a 4-block margin from the plot edges.
                    || prepared.x - prepared.plot.x() * Plot.SIZE < 4
                            || prepared.x - prepared.plot.x() * Plot.SIZE >= 28
                    || prepared.z - prepared.plot.z() * Plot.SIZE < 4
                            || prepared.z - prepared.plot.z() * Plot.SIZE >= 28
                    || prepared.y < -63
                    || prepared.y > 318
                    || plots.contains(prepared.plot)
                    || expeditionPlots.contains(prepared.plot)) {
                throw new IllegalArgumentException("Invalid prepared starter plot");
            }
            // Each pair is passed to StarterDistrict.preparedConflict together with the railway
            // network, once in each order. The starter itself is skipped by reference, which is
            // enough because the plots are already known to be distinct.
            if (preparedStarters.stream().anyMatch(other -> other != prepared
                    && StarterDistrict.preparedConflict(district, other.plot, prepared.plot))) {
                throw new IllegalArgumentException("Prepared starter plots are too close");
            }
        }
    }

    /**
     * Each shorter overload below drops the newest trailing component and delegates with an empty
     * default, ending in the canonical constructor. Every default is non-null, so the
     * version-based presence checks never fail for the omitted parts.
     */
    public LandState(int schemaVersion,
                     long revision,
                     List<Claim> claims,
                     List<Home> homes,
                     Map<UUID, Map<String, Integer>> escrow,
                     Map<UUID, ResearchProfile> research,
                     Map<UUID, Expedition> expeditions,
                     List<StationConfiguration> stationConfigurations,
                     List<PreparedStarter> preparedStarters,
                     Map<UUID, Map<String, Long>> supplyOrders) {
        this(
                schemaVersion,
                revision,
                claims,
                homes,
                escrow,
                research,
                expeditions,
                stationConfigurations,
                preparedStarters,
                supplyOrders,
                RailwayState.empty()
        );
    }

    /**
     * Defaults to no supply orders.
     */
    public LandState(int schemaVersion,
                     long revision,
                     List<Claim> claims,
                     List<Home> homes,
                     Map<UUID, Map<String, Integer>> escrow,
                     Map<UUID, ResearchProfile> research,
                     Map<UUID, Expedition> expeditions,
                     List<StationConfiguration> stationConfigurations,
                     List<PreparedStarter> preparedStarters) {
        this(
                schemaVersion,
                revision,
                claims,
                homes,
                escrow,
                research,
                expeditions,
                stationConfigurations,
                preparedStarters,
                Map.of()
        );
    }

    /**
     * Defaults to no prepared starter plots.
     */
    public LandState(int schemaVersion,
                     long revision,
                     List<Claim> claims,
                     List<Home> homes,
                     Map<UUID, Map<String, Integer>> escrow,
                     Map<UUID, ResearchProfile> research,
                     Map<UUID, Expedition> expeditions,
                     List<StationConfiguration> stationConfigurations) {
        this(
                schemaVersion,
                revision,
                claims,
                homes,
                escrow,
                research,
                expeditions,
                stationConfigurations,
                List.of()
        );
    }

    /**
     * Defaults to no station configurations and no prepared starters.
     */
    public LandState(int schemaVersion,
                     long revision,
                     List<Claim> claims,
                     List<Home> homes,
                     Map<UUID, Map<String, Integer>> escrow,
                     Map<UUID, ResearchProfile> research,
                     Map<UUID, Expedition> expeditions) {
        this(schemaVersion, revision, claims, homes, escrow, research, expeditions, List.of(), List.of());
    }

    /**
     * Defaults to no expeditions, station configurations or prepared starters.
     */
    public LandState(int schemaVersion,
                     long revision,
                     List<Claim> claims,
                     List<Home> homes,
                     Map<UUID, Map<String, Integer>> escrow,
                     Map<UUID, ResearchProfile> research) {
        this(schemaVersion, revision, claims, homes, escrow, research, Map.of(), List.of(), List.of());
    }

    /**
     * Defaults everything after escrow, research included, to empty.
     */
    public LandState(int schemaVersion,
                     long revision,
                     List<Claim> claims,
                     List<Home> homes,
                     Map<UUID, Map<String, Integer>> escrow) {
        this(schemaVersion, revision, claims, homes, escrow, Map.of(), Map.of(), List.of(), List.of());
    }

    /**
     * Starts at revision 0 with every collection empty and an empty railway network.
     */
    public static LandState empty() {
        return new LandState(
                11,
                0,
                List.of(),
                List.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                List.of(),
                List.of(),
                Map.of(),
                RailwayState.empty()
        );
    }

    /**
     * Returns null when the plot is unclaimed. The constructor allows at most one claim per plot,
     * so the first match is the only one.
     */
    public Claim claim(Plot plot) {
        return claims.stream().filter(c -> c.plot.equals(plot)).findFirst().orElse(null);
    }

    /**
     * Returns null when the owner has no home; the constructor allows at most one home per owner.
     */
    public Home home(UUID owner) {
        return homes.stream().filter(h -> h.owner.equals(owner)).findFirst().orElse(null);
    }

    /**
     * An owner without escrow gets an empty immutable map, not null.
     */
    public Map<String, Integer> items(UUID owner) {
        return escrow.getOrDefault(owner, Map.of());
    }

    /**
     * An empty map removes the owner's entry, so this call never leaves an owner with zero items.
     * A non-empty map is validated and copied by the constructor.
     */
    public LandState withItems(UUID owner, Map<String, Integer> items) {
        var next = new HashMap<>(escrow);
        if (items.isEmpty()) {
            next.remove(owner);
        } else {
            next.put(owner, items);
        }
        return new LandState(
                11,
                revision + 1,
                claims,
                homes,
                next,
                research,
                expeditions,
                stationConfigurations,
                preparedStarters,
                supplyOrders,
                railway
        );
    }

    /**
     * Appends the claim and the home, if one is given. Any prepared starter on the same plot is
     * dropped first, because the constructor rejects a prepared plot that is also claimed. A
     * second claim on a claimed plot, or a second home for one owner, throws.
     */
    public LandState withClaim(Claim claim, Home home) {
        var nextClaims = new ArrayList<>(claims);
        nextClaims.add(claim);
        var nextHomes = new ArrayList<>(homes);
        if (home != null) {
            nextHomes.add(home);
        }
        var nextPrepared = preparedStarters.stream()
                .filter(prepared -> !prepared.plot.equals(claim.plot))
                .toList();
        return new LandState(
                11,
                revision + 1,
                nextClaims,
                nextHomes,
                escrow,
                research,
                expeditions,
                stationConfigurations,
                nextPrepared,
                supplyOrders,
                railway
        );
    }

    /**
     * Rebuilds the owner's home with delivered set to true. If the owner has no home, the lists
     * stay the same but revision still increases.
     */
    public LandState delivered(UUID owner) {
        return new LandState(
                11,
                revision + 1,
                claims,
                homes.stream().map(home -> home.owner.equals(owner)
                        ? new Home(home.owner, home.plot, home.x, home.y, home.z, true)
                        : home).toList(),
                escrow,
                research,
                expeditions,
                stationConfigurations,
                preparedStarters,
                supplyOrders,
                railway
        );
    }

    /**
     * Falls back to ResearchProfile.empty(), so an owner without a profile never yields null.
     */
    public ResearchProfile research(UUID owner) {
        return research.getOrDefault(owner, ResearchProfile.empty());
    }

    /**
     * Replaces any existing profile for the owner.
     */
    public LandState withResearch(UUID owner, ResearchProfile profile) {
        var next = new HashMap<>(research);
        next.put(owner, profile);
        return new LandState(
                11,
                revision + 1,
                claims,
                homes,
                escrow,
                next,
                expeditions,
                stationConfigurations,
                preparedStarters,
                supplyOrders,
                railway
        );
    }

    /**
     * Returns null when the owner has no expedition.
     */
    public Expedition expedition(UUID owner) {
        return expeditions.get(owner);
    }

    /**
     * Replaces the owner's expedition and drops any prepared starter on its tower, camp, mine or
     * observatory plot, since expedition sites may not hold prepared starters. A site that is
     * claimed or used by another expedition still makes the constructor throw.
     */
    public LandState withExpedition(UUID owner, Expedition expedition) {
        var next = new HashMap<>(expeditions);
        next.put(owner, expedition);
        var nextPrepared = preparedStarters.stream()
                .filter(prepared -> !prepared.plot.equals(expedition.plot)
                        && !prepared.plot.equals(expedition.campPlot)
                        && !prepared.plot.equals(expedition.minePlot)
                        && (expedition.observatory == null
                        || !prepared.plot.equals(expedition.observatory.plot())))
                .toList();
        return new LandState(
                11,
                revision + 1,
                claims,
                homes,
                escrow,
                research,
                next,
                stationConfigurations,
                nextPrepared,
                supplyOrders,
                railway
        );
    }

    /**
     * All five values must match. A configuration at the same block but with a different owner or
     * kind yields null.
     */
    public StationConfiguration stationConfiguration(
            UUID owner,
            int x,
            int y,
            int z,
            String kind
    ) {
        return stationConfigurations.stream()
                .filter(station -> station.owner.equals(owner)
                        && station.x == x
                        && station.y == y
                        && station.z == z
                        && station.kind.equals(kind))
                .findFirst()
                .orElse(null);
    }

    /**
     * Removes whatever configuration occupies the same block, whatever its owner or kind, before
     * adding. This matches the constructor's rule that position alone is unique.
     */
    public LandState withStationConfiguration(StationConfiguration configuration) {
        var next = new ArrayList<>(stationConfigurations);
        next.removeIf(station -> station.x == configuration.x
                && station.y == configuration.y
                && station.z == configuration.z);
        next.add(configuration);
        return new LandState(
                11,
                revision + 1,
                claims,
                homes,
                escrow,
                research,
                expeditions,
                next,
                preparedStarters,
                supplyOrders,
                railway
        );
    }

    /**
     * The constructor checks pool capacity, placement and spacing against the existing starters,
     * and throws if any check fails.
     */
    public LandState withPreparedStarter(PreparedStarter prepared) {
        var next = new ArrayList<>(preparedStarters);
        next.add(prepared);
        return new LandState(
                11,
                revision + 1,
                claims,
                homes,
                escrow,
                research,
                expeditions,
                stationConfigurations,
                next,
                supplyOrders,
                railway
        );
    }

    /**
     * If no starter is on the plot, the list stays the same but revision still increases.
     */
    public LandState withoutPreparedStarter(Plot plot) {
        return new LandState(
                11,
                revision + 1,
                claims,
                homes,
                escrow,
                research,
                expeditions,
                stationConfigurations,
                preparedStarters.stream().filter(prepared -> !prepared.plot.equals(plot)).toList(),
                supplyOrders,
                railway
        );
    }

    /**
     * Returns 0 when no order exists; stored deadlines can never be 0 because they must be
     * positive.
     */
    public long orderReadyAt(UUID owner, String id) {
        return supplyOrders.getOrDefault(owner, Map.of()).getOrDefault(id, 0L);
    }

    /**
     * Copies both map levels before writing, so the current state is never mutated. An unknown id
     * or a non-positive readyAt makes the constructor throw.
     */
    public LandState withOrderReadyAt(UUID owner, String id, long readyAt) {
        var next = new HashMap<>(supplyOrders);
        var player = new HashMap<>(next.getOrDefault(owner, Map.of()));
        player.put(id, readyAt);
        next.put(owner, player);
        return new LandState(
                11,
                revision + 1,
                claims,
                homes,
                escrow,
                research,
                expeditions,
                stationConfigurations,
                preparedStarters,
                next,
                railway
        );
    }

    /**
     * Replaces the whole network; a null network becomes an empty one in the constructor.
     */
    public LandState withRailway(RailwayState network) {
        return new LandState(
                11,
                revision + 1,
                claims,
                homes,
                escrow,
                research,
                expeditions,
                stationConfigurations,
                preparedStarters,
                supplyOrders,
                network
        );
    }

    /**
     * region groups claims; the constructor binds each region to one owner and caps how many
     * claims it holds.
     */
    public record Claim(Plot plot, UUID owner, UUID region) {}

    /**
     * delivered is switched to true by LandState.delivered; x, y and z must lie inside plot.
     */
    public record Home(UUID owner, Plot plot, int x, int y, int z, boolean delivered) {}

    /**
     * x, y and z give the starter spot inside plot, with the margins checked by LandState's
     * constructor.
     */
    public record PreparedStarter(Plot plot, int x, int y, int z) {}

    /**
     * kind must be "research" or "forge", and modules holds at most three distinct, non-blank ids,
     * stored as an immutable copy. For example, ["a", "a"] is rejected because the set size 1
     * differs from the list size 2.
     */
    public record StationConfiguration(UUID owner, int x, int y, int z, String kind, List<String> modules) {
        public StationConfiguration {
            if (owner == null
                    || y < -63
                    || y > 319
                    || !List.of("research", "forge").contains(kind)
                    || modules == null
                    || modules.size() > 3
                    || new HashSet<>(modules).size() != modules.size()
                    || modules.stream().anyMatch(id -> id == null || id.isBlank())) {
                throw new IllegalArgumentException("Invalid station configuration");
            }
            modules = List.copyOf(modules);
        }
    }

    /**
     * Records lens progress for an observatory: lenses ranges over 0..63, and the block must lie
     * inside plot with y from -60 to 304.
     */
    public record Observatory(Plot plot, int x, int y, int z, int lenses, boolean completed) {
        public Observatory {
            if (plot == null
                    || !Plot.containing(x, z).equals(plot)
                    || y < -60
                    || y > 304
                    || lenses < 0
                    || lenses > 63) {
                throw new IllegalArgumentException("Invalid observatory progress");
            }
        }

        /**
         * The new count is validated again by the canonical constructor, so a value outside 0..63
         * throws.
         */
        public Observatory withLenses(int value) {
            return new Observatory(plot, x, y, z, value, completed);
        }

        public Observatory complete() {
            return new Observatory(plot, x, y, z, lenses, true);
        }
    }

    /**
     * Progress runs in stages, each gated by the one before: tower (plot, console), then camp
     * (needs a completed tower), then mine (needs a completed camp), then observatory (needs a
     * completed mine). trailMask tracks three bits of trail progress, pumpMask two pump bits and
     * secretMask two secret bits.
     */
    public record Expedition(Plot plot, int consoleX, int consoleY, int consoleZ, boolean completed,
                             Plot campPlot, int cacheX, int cacheY, int cacheZ,
                             int trailMask, boolean campCompleted,
                             Plot minePlot, int mineX, int mineY, int mineZ,
                             int pumpMask, boolean mineCompleted,
                             boolean sideFound, int secretMask, int mineLayout,
                             int mineParts, Observatory observatory) {
        public Expedition {
            // The observatory also needs a plot separate from this expedition's tower, camp and
            // mine.
            if (observatory != null
                    && (!mineCompleted
                    || observatory.plot().equals(plot)
                    || observatory.plot().equals(campPlot)
                    || observatory.plot().equals(minePlot))) {
                throw new IllegalArgumentException("Observatory requires a completed mine and a separate site");
            }
            // Secret bit value 2 is allowed only once a camp exists. Layout 0 allows no parts, and
            // an expedition without a mine must use layout 0. On layout 1, pumpMask 3 needs parts
            // 7: parts 0b011 with pumpMask 3 throws, while parts 0b001 with pumpMask 1 passes.
            if (secretMask < 0
                    || secretMask > 3
                    || (secretMask & 2) != 0 && campPlot == null
                    || mineLayout < 0
                    || mineLayout > 1
                    || mineParts < 0
                    || mineParts > 7
                    || (mineLayout == 0 && mineParts != 0)
                    || minePlot == null && mineLayout != 0
                    // On layout 1, pump progress must be sequential and backed by found parts.
                    || mineLayout == 1
                    && (pumpMask == 2
                    || (pumpMask & 1) != 0 && (mineParts & 1) == 0
                    || pumpMask == 3 && mineParts != 7)) {
                throw new IllegalArgumentException("Invalid expedition discoveries");
            }
            if (plot == null
                    || !Plot.containing(consoleX, consoleZ).equals(plot)
                    || consoleY < -63
                    || consoleY > 319) {
                throw new IllegalArgumentException("Invalid expedition tower");
            }
            // Without a camp, every camp field must be zero or false. With one, the tower must be
            // complete, campPlot must differ from the tower plot, the cache block must lie inside
            // campPlot, and campCompleted needs all three trail bits (7).
            if (campPlot == null) {
                if (cacheX != 0 || cacheY != 0 || cacheZ != 0 || trailMask != 0 || campCompleted) {
                    throw new IllegalArgumentException("Incomplete expedition camp");
                }
            } else if (!completed
                    || campPlot.equals(plot)
                    || !Plot.containing(cacheX, cacheZ).equals(campPlot)
                    || cacheY < -63
                    || cacheY > 319
                    || trailMask < 0
                    || trailMask > 7
                    || campCompleted && trailMask != 7) {
                throw new IllegalArgumentException("Invalid expedition camp");
            }
            // An absent mine leaves its fields zeroed. A present one needs a completed camp, a
            // plot apart from tower and camp, and mineY from -55 to 319. Both pump bits (3) must
            // be set before mineCompleted or sideFound.
            if (minePlot == null) {
                if (mineX != 0 || mineY != 0 || mineZ != 0 || pumpMask != 0 || mineCompleted || sideFound) {
                    throw new IllegalArgumentException("Incomplete expedition mine");
                }
            } else if (!campCompleted
                    || minePlot.equals(plot)
                    || minePlot.equals(campPlot)
                    || !Plot.containing(mineX, mineZ).equals(minePlot)
                    || mineY < -55
                    || mineY > 319
                    || pumpMask < 0
                    || pumpMask > 3
                    || (mineCompleted || sideFound) && pumpMask != 3) {
                throw new IllegalArgumentException("Invalid expedition mine");
            }
        }

        /**
         * Camp-stage form: no mine, no discoveries and no observatory.
         */
        public Expedition(Plot plot, int consoleX, int consoleY, int consoleZ, boolean completed,
                          Plot campPlot, int cacheX, int cacheY, int cacheZ,
                          int trailMask, boolean campCompleted) {
            this(plot, consoleX, consoleY, consoleZ, completed, campPlot, cacheX, cacheY, cacheZ,
                    trailMask, campCompleted, null, 0, 0, 0, 0, false, false);
        }

        /**
         * Tower-only form with every later stage absent.
         */
        public Expedition(Plot plot, int consoleX, int consoleY, int consoleZ, boolean completed) {
            this(plot, consoleX, consoleY, consoleZ, completed, null, 0, 0, 0, 0, false,
                    null, 0, 0, 0, 0, false, false);
        }

        /**
         * Adds mine fields; discoveries default to zero, which also means layout 0 with no parts.
         */
        public Expedition(Plot plot, int consoleX, int consoleY, int consoleZ, boolean completed,
                          Plot campPlot, int cacheX, int cacheY, int cacheZ,
                          int trailMask, boolean campCompleted, Plot minePlot,
                          int mineX, int mineY, int mineZ, int pumpMask,
                          boolean mineCompleted, boolean sideFound) {
            this(plot, consoleX, consoleY, consoleZ, completed, campPlot, cacheX, cacheY,
                    cacheZ, trailMask, campCompleted, minePlot, mineX, mineY, mineZ,
                    pumpMask, mineCompleted, sideFound, 0, 0, 0);
        }

        /**
         * Full form without an observatory.
         */
        public Expedition(Plot plot, int consoleX, int consoleY, int consoleZ, boolean completed,
                          Plot campPlot, int cacheX, int cacheY, int cacheZ,
                          int trailMask, boolean campCompleted, Plot minePlot,
                          int mineX, int mineY, int mineZ, int pumpMask,
                          boolean mineCompleted, boolean sideFound, int secretMask,
                          int mineLayout, int mineParts) {
            this(plot, consoleX, consoleY, consoleZ, completed, campPlot, cacheX, cacheY,
                    cacheZ, trailMask, campCompleted, minePlot, mineX, mineY, mineZ, pumpMask,
                    mineCompleted, sideFound, secretMask, mineLayout, mineParts, null);
        }

        /**
         * Starts a fresh mine on layout 1 with pumps, parts and completion flags reset, keeping
         * the secrets. An existing observatory makes this throw, since an observatory requires a
         * completed mine.
         */
        public Expedition withMine(Plot site, int x, int y, int z) {
            return new Expedition(plot, consoleX, consoleY, consoleZ, completed, campPlot, cacheX, cacheY,
                    cacheZ, trailMask, campCompleted, site, x, y, z, 0, false, false, secretMask,
                    1, 0, observatory);
        }

        /**
         * bonus becomes sideFound; setting complete or bonus to true requires mask 3.
         */
        public Expedition withMineProgress(int mask, boolean complete, boolean bonus) {
            return new Expedition(plot, consoleX, consoleY, consoleZ, completed, campPlot, cacheX, cacheY,
                    cacheZ, trailMask, campCompleted, minePlot, mineX, mineY, mineZ, mask,
                    complete, bonus, secretMask, mineLayout, mineParts, observatory);
        }

        /**
         * Marks the tower complete, which the camp stage requires.
         */
        public Expedition withTowerComplete() {
            return new Expedition(plot, consoleX, consoleY, consoleZ, true, campPlot, cacheX, cacheY,
                    cacheZ, trailMask, campCompleted, minePlot, mineX, mineY, mineZ, pumpMask,
                    mineCompleted, sideFound, secretMask, mineLayout, mineParts, observatory);
        }

        /**
         * Starts a fresh camp with trail progress cleared. If a mine already exists this throws,
         * because a mine requires a completed camp.
         */
        public Expedition withCamp(Plot site, int x, int y, int z) {
            return new Expedition(plot, consoleX, consoleY, consoleZ, completed, site, x, y, z, 0, false,
                    minePlot, mineX, mineY, mineZ, pumpMask, mineCompleted, sideFound, secretMask,
                    mineLayout, mineParts, observatory);
        }

        /**
         * Setting complete to true requires mask 7.
         */
        public Expedition withCampProgress(int mask, boolean complete) {
            return new Expedition(plot, consoleX, consoleY, consoleZ, completed, campPlot, cacheX, cacheY,
                    cacheZ, mask, complete, minePlot, mineX, mineY, mineZ, pumpMask,
                    mineCompleted, sideFound, secretMask, mineLayout, mineParts, observatory);
        }

        /**
         * Replaces secrets and parts together, so the layout-1 pump rules are checked against both
         * new values at once.
         */
        public Expedition withDiscoveries(int secrets, int parts) {
            return new Expedition(plot, consoleX, consoleY, consoleZ, completed, campPlot, cacheX, cacheY,
                    cacheZ, trailMask, campCompleted, minePlot, mineX, mineY, mineZ, pumpMask,
                    mineCompleted, sideFound, secrets, mineLayout, parts, observatory);
        }

        /**
         * A non-null value needs a completed mine. Overlap with other expeditions and claims is
         * checked when the result is stored through LandState.withExpedition.
         */
        public Expedition withObservatory(Observatory value) {
            return new Expedition(plot, consoleX, consoleY, consoleZ, completed, campPlot, cacheX, cacheY,
                    cacheZ, trailMask, campCompleted, minePlot, mineX, mineY, mineZ, pumpMask,
                    mineCompleted, sideFound, secretMask, mineLayout, mineParts, value);
        }
    }
}
