package ru.elrirel.map;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

/** Manages the stable world identity used to isolate client map caches. */
public final class MapWorldIdentity {
	private MapWorldIdentity() {}

	/** Loads or creates the world's map identity. */
	public static UUID load(Path world) throws IOException {
		var path = world.resolve("elrirel/map-world-id");
		if (!Files.exists(path)) {
			Files.createDirectories(path.getParent());
			// CREATE_NEW fails instead of overwriting if the file appeared in between. That
			// failure surfaces as IOException.
			Files.writeString(path, UUID.randomUUID().toString(), StandardOpenOption.CREATE_NEW);
		}
		try {
			// Strip tolerates surrounding whitespace. Malformed content becomes IOException, so
			// callers handle one exception type.
			return UUID.fromString(Files.readString(path).strip());
		} catch (IllegalArgumentException invalid) {
			throw new IOException("Invalid map world identity", invalid);
		}
	}
}
