package ru.elrirel.map;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.elrirel.land.Plot;
import ru.elrirel.territory.TerritoryMap.Chunk;
import ru.elrirel.territory.TerritoryMap.Relation;

/** Bounded sparse snapshot of map cells received from the server. */
public final class MapView {
	private final Map<Chunk, MapCell> cells = new HashMap<>();
	private boolean active;
	private long revision;

	/** Applies a server batch and advances exactly one scene revision. */
	public void update(boolean reset, boolean active, List<MapCell> updates) {
		// Deactivation always clears, so an inactive view never holds cells.
		if (reset || !active) cells.clear();
		this.active = active;
		if (active)
			for (var cell : updates) {
				// The cap matches Exploration.MAX_CHUNKS, and replacing an existing cell is
				// allowed at the cap. A throw leaves earlier cells of the batch applied and the
				// revision unchanged.
				if (cells.size() >= Exploration.MAX_CHUNKS && !cells.containsKey(cell.chunk()))
					throw new IllegalArgumentException("Too many map cells");
				cells.put(cell.chunk(), cell);
			}
		// Advanced once per batch, even for an empty one.
		++revision;
	}

	public boolean active() { return active; }
	public long revision() { return revision; }
	public MapCell cell(Chunk chunk) { return cells.get(chunk); }

	public enum PurchaseStatus { UNKNOWN, OCCUPIED, AVAILABLE }

	/** Reports availability only when every chunk of the plot is known and free. */
	public PurchaseStatus purchaseStatus(Plot plot) {
		if (!active) return PurchaseStatus.UNKNOWN;
		var occupied = false;
		for (var localX = 0; localX < 2; localX++)
			for (var localZ = 0; localZ < 2; localZ++) {
				var cell = cell(new Chunk(
					plot.x() * 2 + localX,
					plot.z() * 2 + localZ
				));
				// Any unknown chunk returns UNKNOWN, even if another chunk is already known to be
				// owned.
				if (cell == null) return PurchaseStatus.UNKNOWN;
				occupied |= cell.owner() != null;
			}
		return occupied ? PurchaseStatus.OCCUPIED : PurchaseStatus.AVAILABLE;
	}

	/** Returns the ownership relation of the chunk containing a block, or null if it is unknown. */
	public Relation relation(UUID player, int blockX, int blockZ) {
		// An inactive view answers null, the same as an unknown chunk.
		var cell = active
			? cell(Chunk.containing(blockX, blockZ))
			: null;
		if (cell == null) return null;
		return cell.owner() == null
			? Relation.NEUTRAL
			: cell.owner().equals(player) ? Relation.OWN : Relation.OTHER;
	}

	/** Returns an immutable rendering snapshot. */
	public Map<Chunk, MapCell> snapshot() {
		return Map.copyOf(cells);
	}
}
