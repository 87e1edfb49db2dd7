/*
 * Applies plot placement rules around the railway. Plots are 32-block squares indexed by plot
 * coordinates and measured against station cells and link polylines from RailwayState.
 */
package ru.elrirel.railway;

import ru.elrirel.land.Plot;

/** Plot placement rules around active stations and railway links. */
public final class StarterDistrict {
	public static final int MIN_DISTANCE = 128;
	public static final int MAX_DISTANCE = 1024;

	private StarterDistrict() {}

	public static boolean nearActive(RailwayState state, Plot plot) {
		// This is the plot centre in block coordinates; a station counts only when it is 128 to
		// 1024 blocks away.
		double x = plot.x() * 32.0 + 16.0, z = plot.z() * 32.0 + 16.0;
		return state.active().stream().anyMatch(station -> {
			double distance = Math.hypot(x - station.cell().x(state.spacing()), z - station.cell().z(state.spacing()));
			return distance >= MIN_DISTANCE && distance <= MAX_DISTANCE;
		});
	}
	public static boolean preparedConflict(RailwayState state, Plot a, Plot b) {
		// Two plots that are both near an active station conflict only when they are the same plot
		// or touch, including diagonally.
		if (nearActive(state, a) && nearActive(state, b))
			return Math.abs((long) a.x() - b.x()) <= 1 && Math.abs((long) a.z() - b.z()) <= 1;
		return a.centerDistanceSquared(b) <= 1024L;
	}
	public static boolean reserved(RailwayState state, Plot plot) {
		// Without stations nothing is reserved, even along links.
		if (state.stations().isEmpty()) return false;
		double x = plot.x() * 32.0, z = plot.z() * 32.0;
		HexCell centre = HexCell.containing(x + 16, z + 16, state.spacing());
		if (x <= centre.x(state.spacing()) + 64 && x + 32 >= centre.x(state.spacing()) - 64 &&
				z <= centre.z(state.spacing()) + 64 && z + 32 >= centre.z(state.spacing()) - 64) return true;
		for (var link : state.links().values())
			for (int index = 1; index < link.points().size(); index++) {
				var a = link.points().get(index - 1);
				var b = link.points().get(index);
				// Tests against each segment's bounding box widened by 10, so a diagonal segment
				// reserves its whole rectangle.
				if (x <= Math.max(a.x(), b.x()) + 10 && x + 32 >= Math.min(a.x(), b.x()) - 10 &&
						z <= Math.max(a.z(), b.z()) + 10 && z + 32 >= Math.min(a.z(), b.z()) - 10)
					return true;
			}
		return false;
	}
}
