/*
 * Stores hex cells in axial coordinates q and r, each limited to ±100000. It converts cells to and
 * from "q:r" ids and to block coordinates at a given spacing. It also lists neighbours, measures
 * hex distance and finds the cell containing a world point. Cells sort by q, then by r.
 */
package ru.elrirel.railway;

import java.util.List;

public record HexCell(int q, int r) implements Comparable<HexCell> {
	public HexCell {
		if (Math.abs((long) q) > 100_000 || Math.abs((long) r) > 100_000) {
			throw new IllegalArgumentException("Cell outside supported grid");
		}
	}

	public String id() {
		return q + ":" + r;
	}

	public static HexCell parse(final String id) {
		final String[] parts = id.split(":", -1);
		if (parts.length != 2) throw new IllegalArgumentException("Invalid cell ID");
		return new HexCell(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
	}

	public int x(final int spacing) {
		// Shifts each row by half a cell in x: with q=1, r=2 and spacing 200, x = 200 × 2 = 400.
		return Math.toIntExact(Math.round(spacing * (q + r * 0.5)));
	}

	public int z(final int spacing) {
		// Rows are spaced by √3/2 of the spacing, so r=2 at spacing 200 gives z = 346.
		return Math.toIntExact(Math.round(spacing * Math.sqrt(3.0) * 0.5 * r));
	}

	public List<HexCell> neighbours() {
		return List.of(new HexCell(q + 1, r), new HexCell(q, r + 1), new HexCell(q - 1, r + 1),
				new HexCell(q - 1, r), new HexCell(q, r - 1), new HexCell(q + 1, r - 1));
	}

	public long distance(final HexCell other) {
		final long a = (long) q - other.q;
		final long b = (long) r - other.r;
		// The third cube coordinate is -(a+b), so the distance is the largest of |a|, |b| and
		// |a+b|.
		return Math.max(Math.abs(a), Math.max(Math.abs(b), Math.abs(a + b)));
	}

	public static HexCell containing(final double x, final double z, final int spacing) {
		if (spacing < 128 || !Double.isFinite(x) || !Double.isFinite(z)) {
			throw new IllegalArgumentException("Invalid grid position");
		}
		// Inverts x() and z() to get fractional axial coordinates.
		final double r = z / (spacing * Math.sqrt(3.0) * 0.5);
		final double q = x / spacing - r * 0.5;
		long rq = Math.round(q);
		long rr = Math.round(r);
		final long rs = Math.round(-q - r);
		final double dq = Math.abs(rq - q);
		final double dr = Math.abs(rr - r);
		final double ds = Math.abs(rs + q + r);
		// Rounds all three cube coordinates, then recomputes the one that moved most from the
		// other two so that q + r + s stays 0.
		if (dq > dr && dq > ds) rq = -rr - rs;
		else if (dr > ds) rr = -rq - rs;
		return new HexCell(Math.toIntExact(rq), Math.toIntExact(rr));
	}

	@Override
	public int compareTo(final HexCell other) {
		final int c = Integer.compare(q, other.q);
		return c == 0 ? Integer.compare(r, other.r) : c;
	}
}
