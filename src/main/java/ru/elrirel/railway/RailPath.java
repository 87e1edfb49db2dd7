/*
 * Turns a list of knots into a smooth polyline with points about one block apart, and answers
 * position and orientation by arc length. The constructor fills each knot interval with cubic
 * Hermite samples whose tangents come from the neighbouring knots, then builds a cumulative
 * distance table that position() binary-searches. sample() takes yaw and pitch from two position()
 * calls 7 blocks apart. horizontalRoute() builds a knot list between two stations from straight
 * lead-ins and a Bezier curve.
 */
package ru.elrirel.railway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RailPath {
    public record Pose(RailwayState.Point position, double yaw, double pitch) {}

    private final List<RailwayState.Point> points;
    private final double[] distances;

    public RailPath(List<RailwayState.Point> knots) {
        if(knots.size() < 2 || knots.size() > 20_000) throw new IllegalArgumentException("Invalid path knots");
        var dense = new ArrayList<RailwayState.Point>();
        dense.add(knots.getFirst());
        for(var i = 0; i < knots.size() - 1; i++) {
            var b = knots.get(i);
            var c = knots.get(i + 1);
            // The ends have no real neighbour, so a phantom knot reflects the inner knot through
            // the end knot; b=(0,0,0) and c=(10,0,0) give a=(-10,0,0).
            var a = i == 0 ? extrapolate(c, b) : knots.get(i - 1);
            var d = i + 2 == knots.size() ? extrapolate(b, c) : knots.get(i + 2);
            var segment = distance(b, c);
            var before = Math.max(1e-4, distance(a, c));
            var after = Math.max(1e-4, distance(b, d));
            var steps = Math.max(1, (int) Math.ceil(distance(b, c)));
            if(steps > 20_000 || dense.size() + steps > 200_000) throw new IllegalArgumentException("Route too long");
            for(var j = 1; j <= steps; j++) {
                var t = (double) j / steps;
                // Each tangent is the neighbour chord scaled to this segment's length. For evenly
                // spaced collinear knots at x=0, 10, 20, 30, the segment 10..20 gets tangent
                // 20*10/20=10, so its samples fall evenly along the line.
                var p = new RailwayState.Point(
                    cubic(b.x(), c.x(), (c.x() - a.x()) * segment / before, (d.x() - b.x()) * segment / after, t),
                    cubic(b.y(), c.y(), (c.y() - a.y()) * segment / before, (d.y() - b.y()) * segment / after, t),
                    cubic(b.z(), c.z(), (c.z() - a.z()) * segment / before, (d.z() - b.z()) * segment / after, t)
                );
                // j starts at 1 because t=0 repeats the last point. Near-duplicate points are
                // dropped, which keeps distances strictly increasing.
                if(distance(p, dense.getLast()) > 1e-4) dense.add(p);
            }
        }
        if(dense.size() < 2) throw new IllegalArgumentException("Empty route");
        points = List.copyOf(dense);
        distances = new double[points.size()];
        for(var i = 1; i < points.size(); i++) distances[i] = distances[i - 1] + distance(points.get(i - 1), points.get(i));
    }

    public double length() { return distances[distances.length - 1]; }

    public RailwayState.Point position(double distance) {
        if(!Double.isFinite(distance)) throw new IllegalArgumentException("Invalid distance");
        // binarySearch returns the index on an exact hit, or -(insertion point)-1 otherwise; -i-2
        // maps a miss to the last index below the key. Clamping to size-2 keeps i+1 valid, so
        // distance == length() uses the final interval with fraction 1.
        var i = Arrays.binarySearch(distances, Math.clamp(distance, 0, length()));
        if(i < 0) i = -i - 2;
        i = Math.clamp(i, 0, points.size() - 2);
        // fraction uses the unclamped distance, so a distance below 0 or above length() gives a
        // point on the line extended from the first or last interval.
        var fraction = (distance - distances[i]) / (distances[i + 1] - distances[i]);
        var a = points.get(i);
        var b = points.get(i + 1);
        return new RailwayState.Point(a.x() + (b.x() - a.x()) * fraction, a.y() + (b.y() - a.y()) * fraction, a.z() + (b.z() - a.z()) * fraction);
    }

    public Pose sample(double distance) {
        // The heading comes from the chord between points 3.5 ahead and 3.5 behind, which smooths
        // it over 7 blocks.
        var front = position(distance + 3.5);
        var back = position(distance - 3.5);
        var dx = front.x() - back.x();
        var dz = front.z() - back.z();
        return new Pose(position(distance), Math.atan2(dz, dx), Math.atan2(front.y() - back.y(), Math.hypot(dx, dz)));
    }

    public static double distance(RailwayState.Point a, RailwayState.Point b) {
        return Math.sqrt(Math.pow(a.x() - b.x(), 2) + Math.pow(a.y() - b.y(), 2) + Math.pow(a.z() - b.z(), 2));
    }

    private static RailwayState.Point extrapolate(RailwayState.Point a, RailwayState.Point b) {
        return new RailwayState.Point(2 * b.x() - a.x(), 2 * b.y() - a.y(), 2 * b.z() - a.z());
    }

    // Cubic Hermite interpolation between b and c
    private static double cubic(double b, double c, double firstTangent, double lastTangent, double t) {
        return (2 * t * t * t - 3 * t * t + 1) * b
            + (t * t * t - 2 * t * t + t) * firstTangent
            + (-2 * t * t * t + 3 * t * t) * c
            + (t * t * t - t * t) * lastTangent;
    }

    public static List<RailwayState.Point> horizontalRoute(RailwayState.Point from, RailwayState.Point to) {
        if(Math.hypot(to.x() - from.x(), to.z() - from.z()) < 128) throw new IllegalArgumentException("Stations too close");
        var result = new ArrayList<RailwayState.Point>();
        var sign = to.x() >= from.x() ? 1 : -1;
        var approach = Math.clamp(distance(from, to) / 8, 40, 64);
        var begin = new RailwayState.Point(from.x() + sign * approach, from.y(), from.z());
        var end = new RailwayState.Point(to.x() - sign * approach, to.y(), to.z());
        // The control arms run along x, a third of the horizontal separation but at most 1024, so
        // the curve leaves begin and reaches end parallel to x.
        var tangent = Math.min(1024, Math.hypot(to.x() - from.x(), to.z() - from.z()) / 3);
        var a = new RailwayState.Point(begin.x() + sign * tangent, from.y(), from.z());
        var b = new RailwayState.Point(end.x() - sign * tangent, to.y(), to.z());
        // For (0,64,0) to (1000,64,200): the distance is about 1019.8, approach is 64, begin.x=64,
        // end.x=936, the tangent is about 339.9 and steps is 32, which gives 31 curve knots and 39
        // knots in all.
        var steps = Math.max(8, (int) Math.ceil(distance(from, to) / 32));
        // Knots 32 blocks either side of each station make the spline run straight along x through
        // the station.
        result.add(new RailwayState.Point(from.x() - sign * 32, from.y(), from.z()));
        result.add(from);
        result.add(new RailwayState.Point(from.x() + sign * 32, from.y(), from.z()));
        result.add(begin);
        // Cubic Bezier curve from begin to end with control points a and b
        for(int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            double u = 1 - t;
            result.add(new RailwayState.Point(
                u * u * u * begin.x() + 3 * u * u * t * a.x() + 3 * u * t * t * b.x() + t * t * t * end.x(),
                u * u * u * begin.y() + 3 * u * u * t * a.y() + 3 * u * t * t * b.y() + t * t * t * end.y(),
                u * u * u * begin.z() + 3 * u * u * t * a.z() + 3 * u * t * t * b.z() + t * t * t * end.z()
            ));
        }
        result.add(end);
        result.add(new RailwayState.Point(to.x() - sign * 32, to.y(), to.z()));
        result.add(to);
        result.add(new RailwayState.Point(to.x() + sign * 32, to.y(), to.z()));
        return List.copyOf(result);
    }
}
