/*
 * Turns a player position and a target in block coordinates into screen guidance: a marker, an
 * off-screen flag, a bearing and the part of the player-to-target line inside the view. The view
 * rectangle is the viewport shrunk by the margin, capped at a quarter of its width or height, or
 * at a third for the inset top edge.
 */
package ru.elrirel.map;

/** Edge projection and quest-path clipping for the world map. */
public final class MapNavigation {
	public record Point(double x, double y) {}
	public record Segment(Point from, Point to, double offset) {}
	public record Navigation(Point marker, boolean offscreen, double angle, Segment line) {}

	private MapNavigation() {}

	/** Projects a visible point or clamps it to the viewport rectangle. */
	public static Navigation project(
		MapProjection view,
		double playerX,
		double playerZ,
		double targetX,
		double targetZ,
		int margin,
		int topInset
	) {
		// Example: width 200 and margin 60 give min(60, 50) = 50, so left is x + 50.
		var left = view.x() + Math.min(margin, view.width() / 4.0);
		var right = view.x() + view.width() - Math.min(margin, view.width() / 4.0);
		var top = view.y() + Math.min(margin + topInset, view.height() / 3.0);
		var bottom = view.y() + view.height() - Math.min(margin, view.height() / 4.0);
		var player = new Point(view.screenX(playerX), view.screenY(playerZ));
		var target = new Point(view.screenX(targetX), view.screenY(targetZ));
		var offscreen = !inside(target, left, top, right, bottom);
		var marker = target;
		// A player outside the rectangle is replaced by its centre, so the marker and the angle
		// still start from a point inside it.
		var origin = inside(player, left, top, right, bottom)
			? player
			: new Point((left + right) / 2, (top + bottom) / 2);
		if (offscreen) {
			var hit = clip(origin, target, left, top, right, bottom);
			// hit.to is where the origin-to-target segment leaves the rectangle. The origin is
			// inside, so clip finds a segment there.
			marker = hit == null ? origin : hit.to;
		}
		return new Navigation(
			marker,
			offscreen,
			Math.atan2(target.y - origin.y, target.x - origin.x),
			clip(player, target, left, top, right, bottom)
		);
	}

	private static boolean inside(
		Point point,
		double left,
		double top,
		double right,
		double bottom
	) {
		return point.x >= left
			&& point.x <= right
			&& point.y >= top
			&& point.y <= bottom;
	}

	private static Segment clip(
		Point a,
		Point b,
		double left,
		double top,
		double right,
		double bottom
	) {
		var dx = b.x - a.x;
		var dy = b.y - a.y;
		double start = 0;
		double end = 1;
		// Liang–Barsky clipping: each p/q pair tests one edge (left, right, top, bottom). A zero p
		// means the line runs parallel to that edge and is outside when q is negative.
		double[] p = {-dx, dx, -dy, dy};
		double[] q = {a.x - left, right - a.x, a.y - top, bottom - a.y};
		for (var i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0) return null;
			} else {
				var ratio = q[i] / p[i];
				// Edges the line enters raise start and edges it leaves lower end. Once start
				// passes end, no part lies inside.
				if (p[i] < 0) start = Math.max(start, ratio);
				else end = Math.min(end, ratio);
				if (start > end) return null;
			}
		}
		// offset is the clipped start's distance from a in pixels. Example: a (0,0), b (100,0),
		// left 20 gives start 0.2 and offset 20.
		return new Segment(
			new Point(a.x + start * dx, a.y + start * dy),
			new Point(a.x + end * dx, a.y + end * dy),
			start * Math.hypot(dx, dy)
		);
	}
}
