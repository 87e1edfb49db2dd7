/*
 * Holds one chunk's ownership as sent to a client: coordinates within Exploration's bound, and a
 * non-null name of at most 16 characters that must be empty when there is no owner.
 */
package ru.elrirel.map;

import java.util.UUID;

import ru.elrirel.territory.TerritoryMap.Chunk;

/** Player-specific state of one tracked chunk as delivered by the server. */
public record MapCell(int x, int z, UUID owner, String ownerName) {
	private static final int MAX_CHUNK_COORDINATE = Exploration.MAX_CHUNK_COORDINATE;

	public MapCell {
		if (
			Math.abs((long) x) > MAX_CHUNK_COORDINATE
			|| Math.abs((long) z) > MAX_CHUNK_COORDINATE
			|| ownerName == null
			|| ownerName.length() > 16
			|| owner == null && !ownerName.isEmpty()
		) throw new IllegalArgumentException("Invalid map cell");
	}

	public Chunk chunk() {
		return new Chunk(x, z);
	}
}
