/*
 * Plans railway track between two points while keeping clear of plots held by claims and
 * expeditions. route tries a direct line, otherwise runs an A* search over a 128-block grid of
 * plot-free cells, adds straight approaches along x at each end and grades the height smoothly.
 * terrainRoute adds two sideways-bent variants of that route which stay clear and near its length,
 * and keeps whichever scores lowest against sampled ground heights. clear and segmentClear are the
 * shared tests: a 1-in-16 slope limit and a margin around occupied plots.
 */
package ru.elrirel.railway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;

public final class RailwayPlanner {
    private RailwayPlanner() { }

    /**
     * Gathers each claim's plot and each expedition's plot, plus its camp, observatory and mine
     * plots when set; the set removes duplicates.
     */
    public static Set<Plot> occupied(LandState land) {
        Set<Plot> result = new HashSet<>();
        land.claims().forEach(claim -> result.add(claim.plot()));
        land.expeditions().values().forEach(expedition -> {
            result.add(expedition.plot());
            if (expedition.campPlot() != null) result.add(expedition.campPlot());
            if (expedition.observatory() != null) result.add(expedition.observatory().plot());
            if (expedition.minePlot() != null) result.add(expedition.minePlot());
        });
        return result;
    }

    /**
     * The comparisons are inclusive, so a plot whose edge lies exactly 64 blocks from the station
     * centre still blocks it.
     */
    public static boolean stationFits(HexCell cell, int spacing, Set<Plot> occupied) {
        int x = cell.x(spacing), z = cell.z(spacing);
        return occupied.stream().noneMatch(plot -> plot.x() * Plot.SIZE <= x + 64 && plot.x() * Plot.SIZE + Plot.SIZE >= x - 64
                && plot.z() * Plot.SIZE <= z + 64 && plot.z() * Plot.SIZE + Plot.SIZE >= z - 64);
    }

    public static List<RailwayState.Point> route(RailwayState.Point from, RailwayState.Point to, Set<Plot> occupied) {
        List<RailwayState.Point> direct = RailPath.horizontalRoute(from, to);
        if (clear(direct, occupied)) return direct;
        // Anchors a and b sit 128 blocks inward along x from each endpoint, or on the endpoints
        // when both share an x. Example: from.x 0 and to.x 1000 give a.x 128 and b.x 872.
        int step = 128; double sign = Math.signum(to.x() - from.x());
        RailwayState.Point a = new RailwayState.Point(from.x() + sign * 128, from.y(), from.z());
        RailwayState.Point b = new RailwayState.Point(to.x() - sign * 128, to.y(), to.z());
        record Cell(int x, int z) { }
        // Rounding picks the nearest grid cell, e.g. a at x 128, z 300 starts at cell (1, 2).
        Cell start = new Cell((int) Math.round(a.x() / step), (int) Math.round(a.z() / step));
        Cell end = new Cell((int) Math.round(b.x() / step), (int) Math.round(b.z() / step));
        record Visit(Cell cell, double score) { }
        // Ordered by cost so far plus straight-line distance to the end in cell units; stale
        // duplicates are skipped when closed.add fails.
        PriorityQueue<Visit> open = new PriorityQueue<>(Comparator.comparingDouble(Visit::score));
        Map<Cell, Double> cost = new HashMap<>();
        Map<Cell, Cell> parent = new HashMap<>();
        Set<Cell> closed = new HashSet<>();
        cost.put(start, 0D); open.add(new Visit(start, 0D));
        // When the queue empties or 50,000 cells have closed, the loop ends and the corridor error
        // below is thrown.
        while (!open.isEmpty() && closed.size() < 50_000) {
            Cell current = open.remove().cell();
            if (!closed.add(current)) continue;
            if (current.equals(end)) {
                List<Cell> cells = new ArrayList<>();
                for (Cell c = end; c != null; c = parent.get(c)) cells.add(c);
                Collections.reverse(cells);
                List<RailwayState.Point> points = new ArrayList<>();
                // Track runs straight along x from 32 blocks before each endpoint to 32 after;
                // grid points sit at from's height until graded.
                points.add(new RailwayState.Point(from.x() - sign * 32, from.y(), from.z())); points.add(from);
                points.add(new RailwayState.Point(from.x() + sign * 32, from.y(), from.z()));
                points.add(a);
                for (Cell c : cells) points.add(new RailwayState.Point(c.x * step, from.y(), c.z * step));
                points.add(b); points.add(new RailwayState.Point(to.x() - sign * 32, to.y(), to.z())); points.add(to);
                points.add(new RailwayState.Point(to.x() + sign * 32, to.y(), to.z()));
                List<RailwayState.Point> distinct = new ArrayList<>();
                // Drops a point within .01 of the last kept one, such as an anchor landing on the
                // first grid cell.
                for (RailwayState.Point p : points) if (distinct.isEmpty() || RailPath.distance(p, distinct.getLast()) > .01) distinct.add(p);
                double length = 0;
                for (int i = 1; i < distinct.size(); i++) length += Math.hypot(distinct.get(i).x() - distinct.get(i - 1).x(), distinct.get(i).z() - distinct.get(i - 1).z());
                double progress = 0; List<RailwayState.Point> graded = new ArrayList<>();
                for (int i = 0; i < distinct.size(); i++) {
                    RailwayState.Point p = distinct.get(i);
                    if (i > 0) progress += Math.hypot(p.x() - distinct.get(i - 1).x(), p.z() - distinct.get(i - 1).z());
                    // Example: length 1000 and progress 300 give t about 0.206 and about 11% of
                    // the rise; progress 580 gives t 0.5 and half.
                    double t = Math.clamp((progress - 160) / (length - 320), 0, 1);
                    // Keep the first and last 160 blocks level and ease the height change in between.
                    graded.add(new RailwayState.Point(p.x(), from.y() + (to.y() - from.y()) * t * t * (3 - 2 * t), p.z()));
                }
                // Grading changes pitch, so the path is checked again, and failure throws rather
                // than trying another grid path.
                if (clear(graded, occupied)) return List.copyOf(graded);
                throw new IllegalArgumentException("Не удалось провести безопасный путь в обход участков.");
            }
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                Cell next = new Cell(current.x + dx, current.z + dz);
                // Any of eight neighbours is reachable if the segment to it, widened by 48 blocks,
                // touches no plot; diagonals cost √2.
                if (closed.contains(next) || !segmentClear(current.x * step, current.z * step, next.x * step, next.z * step, occupied, 48)) continue;
                double nextCost = cost.get(current) + Math.hypot(dx, dz);
                // Only a strictly cheaper cost is kept; the older queue entry stays but is skipped
                // once the cell closes.
                if (nextCost >= cost.getOrDefault(next, Double.POSITIVE_INFINITY)) continue;
                cost.put(next, nextCost); parent.put(next, current);
                open.add(new Visit(next, nextCost + Math.hypot(next.x - end.x, next.z - end.z)));
            }
        }
        throw new IllegalArgumentException("Нет свободного коридора к действующей станции.");
    }

    public static List<RailwayState.Point> terrainRoute(RailwayState.Point from, RailwayState.Point to,
                                                        Set<Plot> occupied, ToDoubleFunction<RailwayState.Point> ground) {
        List<RailwayState.Point> original = route(from, to, occupied), chosen = original;
        List<List<RailwayState.Point>> candidates = new ArrayList<>();
        candidates.add(original);
        double dx = to.x() - from.x(), dz = to.z() - from.z(), length = Math.hypot(dx, dz);
        // Unit normal to the straight from-to line, the direction both variants bend.
        double nx = -dz / length, nz = dx / length;
        for (double shift : new double[] {-128, 128}) {
            List<RailwayState.Point> candidate = new ArrayList<>();
            for (int i = 0; i < original.size(); i++) {
                RailwayState.Point p = original.get(i);
                // Points 0 to 3 and the last four stay fixed and the offset rises and falls as
                // sin². Example: with 15 points, index 7 gives t 0.5 and the full 128-block shift.
                double t = Math.clamp((i - 3D) / (original.size() - 7D), 0, 1);
                double offset = t <= 0 || t >= 1 ? 0 : shift * Math.pow(Math.sin(Math.PI * t), 2);
                candidate.add(new RailwayState.Point(p.x() + nx * offset, p.y(), p.z() + nz * offset));
            }
            if (clear(candidate, occupied)
                    && new RailPath(candidate).length() <= new RailPath(original).length() * 1.15) {
                candidates.add(List.copyOf(candidate));
            }
        }
        double best = Double.POSITIVE_INFINITY;
        for (List<RailwayState.Point> candidate : candidates) {
            RailPath path = new RailPath(candidate); double cost = path.length();
            // About one sample per 256 blocks, between 4 and 24, each at the middle of an equal
            // stretch.
            double previous = 0; int samples = Math.min(24, Math.max(4, (int) Math.ceil(path.length() / 256)));
            for (int i = 0; i < samples; i++) {
                RailPath.Pose sample = path.sample(path.length() * (i + .5) / samples);
                RailwayState.Point placed = sample.position();
                double height = ground.applyAsDouble(placed);
                if (!Double.isFinite(height)) throw new IllegalArgumentException("Invalid terrain height");
                double gap = height - placed.y();
                // Ground above the track weighs double: a 3-block gap adds 72 above, 36 below;
                // each block of ground change between samples adds 8.
                cost += (gap > 0 ? gap * 2 : Math.abs(gap)) * 12;
                if (i > 0) cost += Math.abs(height - previous) * 8;
                previous = height;
            }
            // Strict comparison keeps the earlier candidate on a tie, so the unbent route wins
            // ties.
            if (cost < best) { best = cost; chosen = candidate; }
        }
        return chosen;
    }

    private static boolean clear(List<RailwayState.Point> points, Set<Plot> occupied) {
        RailPath path = new RailPath(points);
        // Steps in 2-block increments, failing on a pitch steeper than 1 in 16 plus a small
        // tolerance, or a point within 10 blocks of a plot.
        for (double s = 0; s <= path.length(); s += 2) {
            RailwayState.Point p = path.position(s);
            if (Math.abs(path.sample(s).pitch()) > Math.atan(1 / 16D) + .001
                    || !segmentClear(p.x(), p.z(), p.x(), p.z(), occupied, 10)) return false;
        }
        return true;
    }

    private static boolean segmentClear(double ax, double az, double bx, double bz, Set<Plot> occupied, int margin) {
        // Converts the segment's bounding box, grown by margin, to plot indices, with floor
        // sending small negative coordinates to -1; every plot in the box is tested, even off a
        // diagonal segment.
        int minX = (int) Math.floor((Math.min(ax, bx) - margin) / Plot.SIZE);
        int maxX = (int) Math.floor((Math.max(ax, bx) + margin) / Plot.SIZE);
        int minZ = (int) Math.floor((Math.min(az, bz) - margin) / Plot.SIZE);
        int maxZ = (int) Math.floor((Math.max(az, bz) + margin) / Plot.SIZE);
        // Indices beyond ±937,499 count as blocked; the long casts keep Math.abs correct at
        // Integer.MIN_VALUE.
        if (Math.max(Math.abs((long) minX), Math.abs((long) maxX)) > 937_499L
                || Math.max(Math.abs((long) minZ), Math.abs((long) maxZ)) > 937_499L) return false;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
            if (occupied.contains(new Plot(x, z))) return false;
        return true;
    }
}
