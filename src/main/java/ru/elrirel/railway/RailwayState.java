/*
 * Immutable snapshot of the railway network: stations keyed by hex cell id, and links keyed by an
 * id that ignores direction. The constructor copies both maps and checks that keys match ids, that
 * each parent exists and that both ends of each link exist. Each with* method rebuilds the record,
 * so every edit is checked again. A station moves from RUINS to RESTORING through discover, to
 * BUILDING once its restoration is complete, and to ACTIVE through activate. withRestoration and
 * activate both clear structureReady, which withStructure sets again.
 */
package ru.elrirel.railway;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public record RailwayState(int spacing, Map<String, Station> stations, Map<String, Link> links) {
    public RailwayState {
        // This range (128 to 6000) is wider than the one RailwaySettings allows.
        if (spacing < 128 || spacing > 6000) {
            throw new IllegalArgumentException("Invalid railway spacing");
        }
        // Map.copyOf rejects null keys and values and gives unmodifiable maps, so the checks below
        // cannot be bypassed later.
        stations = Map.copyOf(stations);
        links = Map.copyOf(links);
        for (Map.Entry<String, Station> entry : stations.entrySet()) {
            if (!entry.getKey().equals(entry.getValue().cell.id())) {
                throw new IllegalArgumentException("Mismatched station ID");
            }
            // A parent must already be in the same state, so a station has to be added after its
            // parent.
            if (entry.getValue().parent != null && !stations.containsKey(entry.getValue().parent)) {
                throw new IllegalArgumentException("Missing parent station");
            }
        }
        // Both ends must be stored stations, so links can only be added after their stations.
        for (Map.Entry<String, Link> entry : links.entrySet()) {
            if (!entry.getKey().equals(entry.getValue().id())
                    || !stations.containsKey(entry.getValue().from)
                    || !stations.containsKey(entry.getValue().to)) {
                throw new IllegalArgumentException("Unbound railway link");
            }
        }
    }

    public static RailwayState empty() {
        return new RailwayState(4000, Map.of(), Map.of());
    }

    public RailwayState withStation(Station station) {
        HashMap<String, Station> next = new HashMap<>(stations);
        next.put(station.cell.id(), station);
        return new RailwayState(spacing, next, links);
    }

    public RailwayState withLink(Link link) {
        HashMap<String, Link> next = new HashMap<>(links);
        next.put(link.id(), link);
        return new RailwayState(spacing, stations, next);
    }

    /**
     * Only ACTIVE stations whose structure is ready are returned, in cell order, so callers get a
     * stable order.
     */
    public List<Station> active() {
        return stations.values().stream()
                .filter(s -> s.stage == Stage.ACTIVE && s.structureReady)
                .sorted(Comparator.comparing(Station::cell)).toList();
    }

    public enum Stage { RUINS, RESTORING, BUILDING, ACTIVE }

    public record Station(HexCell cell, int y, String name, Stage stage, Restoration restoration,
            UUID explorer, String explorerName, String parent, boolean structureReady) {
        /**
         * y must lie in -59 to 304 and the name must be 1 to 64 characters with some non-blank
         * text. explorer and explorerName must be both null or both set.
         */
        public Station {
            if (cell == null || y < -59 || y > 304 || name == null || name.isBlank()
                    || name.length() > 64 || stage == null || restoration == null
                    || explorer == null != (explorerName == null)) {
                throw new IllegalArgumentException("Invalid railway station");
            }
            // RUINS must have no explorer and RESTORING must have one. BUILDING and ACTIVE require
            // a complete restoration.
            if (stage == Stage.RUINS && explorer != null || stage == Stage.RESTORING && explorer == null
                    || (stage == Stage.ACTIVE || stage == Stage.BUILDING) && !restoration.complete()) {
                throw new IllegalArgumentException("Invalid station stage");
            }
            // A parent has to be one of the six hex neighbours (distance 1).
            if (parent != null && cell.distance(HexCell.parse(parent)) != 1) {
                throw new IllegalArgumentException("Station parent must be a neighbouring cell");
            }
        }

        /**
         * Only ruins react. Later calls return the same instance, so the first explorer and parent
         * are kept.
         */
        public Station discover(UUID player, String playerName, String from) {
            if (stage != Stage.RUINS) {
                return this;
            }
            return new Station(cell, y, name, Stage.RESTORING, restoration, player, playerName,
                    from, structureReady);
        }

        /**
         * The stage follows next.complete(), so an ACTIVE station given a complete restoration
         * drops back to BUILDING. structureReady is always cleared.
         */
        public Station withRestoration(Restoration next) {
            return new Station(cell, y, name, next.complete() ? Stage.BUILDING : Stage.RESTORING,
                    next, explorer, explorerName, parent, false);
        }

        public Station withStructure(boolean ready) {
            return new Station(cell, y, name, stage, restoration, explorer, explorerName, parent, ready);
        }

        public Station withName(String next) {
            return new Station(cell, y, next, stage, restoration, explorer, explorerName, parent, structureReady);
        }

        /**
         * structureReady is cleared here, so the station stays out of active() until
         * withStructure(true) is applied.
         */
        public Station activate() {
            return new Station(cell, y, name, Stage.ACTIVE, restoration, explorer, explorerName,
                    parent, false);
        }
    }

    /**
     * x and z stay within 30,000,000 in absolute value, and y stays within -60 to 310. NaN and
     * infinities are rejected.
     */
    public record Point(double x, double y, double z) {
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000
                    || y < -60 || y > 310) {
                throw new IllegalArgumentException("Invalid track point");
            }
        }
    }

    public record Link(String from, String to, List<Point> points, boolean built,
            boolean terrainReady) {
        /**
         * Without an explicit flag, the terrain counts as ready exactly when the link is built.
         */
        public Link(String from, String to, List<Point> points, boolean built) {
            this(from, to, points, built, built);
        }

        /**
         * The ends must be neighbouring cells, and the path needs 2 to 20,000 points. List.copyOf
         * also rejects null points.
         */
        public Link {
            if (from == null || to == null || HexCell.parse(from).distance(HexCell.parse(to)) != 1
                    || points == null || points.size() < 2 || points.size() > 20_000) {
                throw new IllegalArgumentException("Invalid railway link");
            }
            points = List.copyOf(points);
        }

        public String id() {
            return id(from, to);
        }

        // Same ID for both directions of a link
        public static String id(String first, String second) {
            // Example: id("b", "a") and id("a", "b") both give "a/b", using lexicographic order.
            return first.compareTo(second) < 0 ? first + "/" + second : second + "/" + first;
        }

        public Link complete() {
            return new Link(from, to, points, true, true);
        }

        /**
         * The path is replaced and the terrain marked ready, while built is reset to false.
         */
        public Link withTerrain(List<Point> next) {
            return new Link(from, to, next, false, true);
        }
    }
}
