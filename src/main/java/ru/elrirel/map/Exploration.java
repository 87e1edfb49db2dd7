package ru.elrirel.map;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import ru.elrirel.land.Plot;
import ru.elrirel.territory.TerritoryMap.Chunk;

/** Bounded per-player chunk memory with conservative map leakage prevention. */
public final class Exploration {
	/**
	 * Also the cap on stored chunks: reveal stops adding once the set holds this many.
	 */
	public static final int MAX_CHUNKS = 65_536;
	public static final int REVEAL_RADIUS = 2;
	public static final int MAX_CHUNK_COORDINATE = 1_875_000;
	private final Set<Chunk> chunks;

	public Exploration(Set<Chunk> chunks) {
		// Oversized or out-of-range input is rejected before copying, so a constructed instance
		// always satisfies the limits that reveal keeps.
		if (chunks.size() > MAX_CHUNKS || chunks.stream().anyMatch(value -> !valid(value)))
			throw new IllegalArgumentException("Invalid exploration size or coordinates");
		this.chunks = new HashSet<>(chunks);
	}

	/** Adds one bounded chunk and returns whether the stored set changed. */
	public boolean reveal(Chunk chunk) {
		// Checks run before add, so a full set never grows past MAX_CHUNKS. A duplicate, invalid
		// or over-limit chunk returns false.
		return valid(chunk) && chunks.size() < MAX_CHUNKS && chunks.add(chunk);
	}

	/** Returns whether the chunk is explored. */
	public boolean contains(Chunk chunk) {
		return chunks.contains(chunk);
	}

	/** Returns whether all four map chunks of a plot are explored. */
	public boolean containsPlot(Plot plot) {
		// A plot covers a 2x2 block of chunks, so plot (3, -1) needs chunks x 6..7 and z -2..-1.
		for (var localX = 0; localX < 2; localX++)
			for (var localZ = 0; localZ < 2; localZ++)
				if (!contains(new Chunk(
					plot.x() * 2 + localX,
					plot.z() * 2 + localZ
				))) return false;
		return true;
	}

	/** Reveals the 5x5 area around a chunk using a service-provided safety predicate. */
	public List<Chunk> exploreAround(
		Chunk center,
		BiPredicate<Integer, Integer> trackedAndLoaded
	) {
		List<Chunk> added = new ArrayList<>();
		for (var x = center.x() - REVEAL_RADIUS; x <= center.x() + REVEAL_RADIUS; x++)
			for (var z = center.z() - REVEAL_RADIUS; z <= center.z() + REVEAL_RADIUS; z++) {
				var chunk = new Chunk(x, z);
				// Chunks rejected by the predicate are not stored and may be revealed on a later
				// call. Only newly stored chunks are returned.
				if (trackedAndLoaded.test(x, z) && reveal(chunk)) added.add(chunk);
			}
		return List.copyOf(added);
	}

	/** Returns an immutable copy of the stored chunks. */
	public Set<Chunk> snapshot() {
		return Set.copyOf(chunks);
	}

	private static boolean valid(Chunk chunk) {
		// Widening to long keeps Math.abs from overflowing on Integer.MIN_VALUE.
		return chunk != null
			&& Math.abs((long) chunk.x()) <= MAX_CHUNK_COORDINATE
			&& Math.abs((long) chunk.z()) <= MAX_CHUNK_COORDINATE;
	}
}
