/*
 * Steps a shuttle back and forth along a route one tick at a time. It waits STOP_TICKS at a
 * station, gains ACCELERATION per tick up to MAX_SPEED and slows so it can stop at the end. It
 * then arrives, reverses and waits again.
 */
package ru.elrirel.railway;

/** Deterministic station-to-station train kinematics. */
public record ShuttleMotion(double distance, double speed, int direction, int dwell) {
	public static final double MAX_SPEED = 0.60;
	public static final double ACCELERATION = 0.01;
	public static final int STOP_TICKS = 200;

	public ShuttleMotion {
		if (!Double.isFinite(distance) || distance < 0 || !Double.isFinite(speed) || speed < 0 ||
				speed > MAX_SPEED || Math.abs(direction) != 1 || dwell < 0)
			throw new IllegalArgumentException("Invalid shuttle motion");
	}
	public static ShuttleMotion initial() {
		return new ShuttleMotion(0, 0, 1, STOP_TICKS);
	}
	public ShuttleMotion next(double length) {
		if (!Double.isFinite(length) || length < 16 || distance > length) throw new IllegalArgumentException("Invalid shuttle route");
		if (dwell > 0) return new ShuttleMotion(distance, 0, direction, dwell - 1);
		double remaining = direction > 0 ? length - distance : distance;
		// This is the braking cap: remaining 18 gives sqrt(0.36) − 0.01 = 0.59. The ACCELERATION
		// floor keeps the shuttle creeping near the end.
		double velocity = Math.min(MAX_SPEED, Math.min(speed + ACCELERATION,
				Math.max(ACCELERATION, Math.sqrt(2 * ACCELERATION * remaining) - ACCELERATION)));
		if (remaining <= velocity)
			return new ShuttleMotion(direction > 0 ? length : 0, 0, -direction, STOP_TICKS);
		return new ShuttleMotion(distance + direction * velocity, velocity, direction, 0);
	}
	public ShuttleMotion blocked() {
		// Dwell and position are kept, so movement restarts from zero speed.
		return new ShuttleMotion(distance, 0, direction, dwell);
	}
	public boolean atStation(double length) {
		return speed == 0 && (distance == 0 || distance == length);
	}
}
