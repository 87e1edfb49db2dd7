/*
 * Reads and writes one binary exploration file per player, named by the player's UUID inside a
 * single directory. The file holds a header int, a chunk count, then an x and z int for each
 * chunk. Load rejects any file whose size, header, count, coordinates, duplicates or trailing
 * bytes break the bounds Exploration also enforces. Save writes to a temporary file in the same
 * directory and moves it over the player's file.
 */
package ru.elrirel.map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import ru.elrirel.territory.TerritoryMap.Chunk;

/** Persists one compact binary exploration file per player. */
public final class ExplorationStore {
	private static final int MAGIC = 0x53464F31;
	private final Path directory;

	public ExplorationStore(Path directory) { this.directory = directory; }

	/** Loads an existing exploration file or returns an empty set. */
	public Exploration load(UUID player) throws IOException {
		var file = directory.resolve(player + ".bin");
		if (Files.notExists(file)) return new Exploration(Set.of());
		// 8 bytes of header and count plus 8 bytes per chunk: at 65,536 chunks the cap is 524,296
		// bytes, checked before any reading.
		if (Files.size(file) > 8L + (long) Exploration.MAX_CHUNKS * 8)
			throw new IOException("Exploration file exceeds limit");
		try (var input = new DataInputStream(Files.newInputStream(file))) {
			if (input.readInt() != MAGIC) throw new IOException("Invalid exploration header");
			var count = input.readInt();
			if (count < 0 || count > Exploration.MAX_CHUNKS)
				throw new IOException("Invalid exploration count");
			Set<Chunk> chunks = new HashSet<>();
			for (var index = 0; index < count; index++) {
				var x = input.readInt();
				var z = input.readInt();
				// chunks.add returns false for a repeated chunk, so duplicates fail here. A file
				// written by save never has them, since it comes from a set.
				if (Math.abs((long) x) > Exploration.MAX_CHUNK_COORDINATE
					|| Math.abs((long) z) > Exploration.MAX_CHUNK_COORDINATE
					|| !chunks.add(new Chunk(x, z))
				) throw new IOException("Invalid or duplicate explored chunk");
			}
			// A file longer than its count claims is refused rather than partly accepted.
			if (input.read() != -1) throw new IOException("Unexpected trailing exploration data");
			return new Exploration(chunks);
		}
	}

	/** Writes a deterministic temporary file and atomically replaces the player file. */
	public void save(UUID player, Exploration exploration) throws IOException {
		Files.createDirectories(directory);
		var temporary = Files.createTempFile(directory, "fog-", ".tmp");
		try {
			try (var output = new DataOutputStream(Files.newOutputStream(temporary))) {
				output.writeInt(MAGIC);
				// Sorting by x, then z, makes the same set always produce the same bytes.
				var chunks = exploration.snapshot().stream().sorted(
					Comparator.comparingInt(Chunk::x).thenComparingInt(Chunk::z)
				).toList();
				output.writeInt(chunks.size());
				for (var chunk : chunks) {
					output.writeInt(chunk.x());
					output.writeInt(chunk.z());
				}
			}
			Files.move(
				temporary,
				directory.resolve(player + ".bin"),
				StandardCopyOption.ATOMIC_MOVE,
				StandardCopyOption.REPLACE_EXISTING
			);
		} finally {
			// After a successful move the temporary path is gone and this does nothing. On failure
			// it removes the partial file.
			Files.deleteIfExists(temporary);
		}
	}
}
