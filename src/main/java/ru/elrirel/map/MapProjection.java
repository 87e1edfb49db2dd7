/*
 * Maps block x/z to viewport pixels and back: the camera centre sits at the viewport middle, and
 * scale is pixels per block. Zoom and pan return new instances and clamp the centre to ±3.0E7.
 */
package ru.elrirel.map;

/** Immutable map camera and viewport transform. */
public record MapProjection(
	double centerX,
	double centerZ,
	double scale,
	int x,
	int y,
	int width,
	int height
) {
	public static final double MIN_SCALE = 0.25;
	public static final double MAX_SCALE = 4;

	public MapProjection {
		if (
			!Double.isFinite(centerX)
			|| !Double.isFinite(centerZ)
			|| !Double.isFinite(scale)
			|| scale < MIN_SCALE
			|| scale > MAX_SCALE
			|| width < 1
			|| height < 1
		) throw new IllegalArgumentException("Invalid map view");
	}

	public double screenX(double blockX) {
		// Example: x 0, width 200, centerX 100, scale 2: block 110 maps to 100 + 10 × 2 = 120.
		return x + width / 2.0 + (blockX - centerX) * scale;
	}

	public double screenY(double blockZ) {
		return y + height / 2.0 + (blockZ - centerZ) * scale;
	}

	/**
	 * Exact inverse of screenX, and blockZ likewise of screenY.
	 */
	public double blockX(double screenX) {
		return centerX + (screenX - x - width / 2.0) / scale;
	}

	public double blockZ(double screenY) {
		return centerZ + (screenY - y - height / 2.0) / scale;
	}

	public boolean contains(double sx, double sy) {
		// Half-open: the right and bottom pixel rows are outside.
		return sx >= x && sy >= y && sx < x + width && sy < y + height;
	}

	/** Applies a clamped zoom step around a viewport point. */
	public MapProjection zoom(double factor, double mouseX, double mouseY) {
		// The new centre keeps the block under the mouse fixed on screen. Example: width 200,
		// centre 0, scale 1, mouse 150 (block 50), factor 2: the centre becomes 50 − 50/2 = 25,
		// and screenX(50) is still 150.
		var next = Math.clamp(scale * factor, MIN_SCALE, MAX_SCALE);
		return new MapProjection(
			Math.clamp(
				blockX(mouseX) - (mouseX - x - width / 2.0) / next,
				-3.0E7,
				3.0E7
			),
			Math.clamp(
				blockZ(mouseY) - (mouseY - y - height / 2.0) / next,
				-3.0E7,
				3.0E7
			),
			next,
			x,
			y,
			width,
			height
		);
	}

	/** Moves the camera by a viewport-pixel delta. */
	public MapProjection pan(double dx, double dy) {
		// Dividing by scale turns pixels into blocks. Subtracting moves the content with a drag.
		return new MapProjection(
			Math.clamp(centerX - dx / scale, -3.0E7, 3.0E7),
			Math.clamp(centerZ - dy / scale, -3.0E7, 3.0E7),
			scale,
			x,
			y,
			width,
			height
		);
	}
}
