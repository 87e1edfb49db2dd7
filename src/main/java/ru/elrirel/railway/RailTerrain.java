/*
 * Reshapes a route's heights to follow sampled ground while holding a 4% gradient between the
 * fixed ends. The first and last four points keep their end heights. Interior heights are smoothed
 * ground clamped into an envelope reachable from both ends, then forward and backward passes limit
 * each step. Whenever a limit cannot be met, the input list is returned unchanged.
 */
package ru.elrirel.railway;

import java.util.ArrayList;
import java.util.List;

public final class RailTerrain {
    private static final double GRADE = .04;

    private RailTerrain() {}

    public static List<RailwayState.Point> follow(List<RailwayState.Point> points, double[] ground) {
        if(points.size() != ground.length || points.size() < 8) throw new IllegalArgumentException("Invalid terrain samples");
        var last = points.size() - 1;
        var begin = 3;
        var end = last - 3;
        var distance = new double[points.size()];
        var height = new double[points.size()];
        for(var i = 1; i < points.size(); i++) distance[i] = distance[i - 1] + Math.hypot(points.get(i).x() - points.get(i - 1).x(), points.get(i).z() - points.get(i - 1).z());
        var from = points.getFirst().y();
        var to = points.getLast().y();
        // If the ends differ by more than 4% of the run between indices 3 and last-3, no profile
        // fits; a 4-block rise over 100 blocks still passes.
        if(Math.abs(to - from) > GRADE * (distance[end] - distance[begin])) return points;
        for(var i = 0; i <= last; i++) {
            if(i <= begin) {
                height[i] = from;
            } else if(i >= end) {
                height[i] = to;
            } else {
                if(!Double.isFinite(ground[i])) throw new IllegalArgumentException("Invalid terrain height");
                // In that 4-over-100 case, the middle point gets low = high, 2 blocks above from.
                var low = Math.max(from - GRADE * (distance[i] - distance[begin]), to - GRADE * (distance[end] - distance[i]));
                var high = Math.min(from + GRADE * (distance[i] - distance[begin]), to + GRADE * (distance[end] - distance[i]));
                var wanted = (ground[i - 1] + 2 * ground[i] + ground[i + 1]) / 4;
                height[i] = Math.clamp(Math.clamp(wanted, -58.5, 304.5), low, high);
            }
        }
        // Forward and backward passes limit the grade between neighbouring points
        for(var i = begin + 1; i < end; i++) {
            var change = GRADE * (distance[i] - distance[i - 1]);
            height[i] = Math.clamp(height[i], height[i - 1] - change, height[i - 1] + change);
        }
        for(var i = end - 1; i > begin; i--) {
            var change = GRADE * (distance[i + 1] - distance[i]);
            height[i] = Math.clamp(height[i], height[i + 1] - change, height[i + 1] + change);
        }
        var result = new ArrayList<RailwayState.Point>();
        for(var i = 0; i <= last; i++) result.add(new RailwayState.Point(points.get(i).x(), height[i], points.get(i).z()));
        var path = new RailPath(result);
        // The spline can steepen between points, so any pitch beyond 1 in 16 at a 2-block sample
        // rejects the profile.
        for(var at = 0.; at <= path.length(); at += 2) if(Math.abs(path.sample(at).pitch()) > Math.atan(.0625)) return points;
        return List.copyOf(result);
    }
}
