/*
 * Saves and loads one uncompressed file per chunk tile, under a directory derived from the server
 * and the player. Each file holds a magic number, the tile's x and z, and then 256 colours.
 * Loading treats a file with the wrong size or header as absent, and saving writes to a temporary
 * file before moving it into place atomically.
 */
package ru.elrirel.map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

/** Compact per-player terrain cache. */
public final class SurfaceTileStore {
    private static final int MAGIC = 0x53544D31;
    private final Path directory;

    Path directory() {
        return directory;
    }

    public SurfaceTileStore(Path root, String server, UUID player) {
        try {
            // Hashing the server and player with SHA-256 gives each pair a fixed-length hex
            // directory name and keeps arbitrary server text out of the path; every Java platform
            // must provide SHA-256, so the catch is not expected to run.
            String key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((server + "\n" + player).getBytes(StandardCharsets.UTF_8)));
            directory = root.resolve("surface-v1").resolve(key);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private Path file(int x, int z) {
        if (Math.abs((long) x) > Exploration.MAX_CHUNK_COORDINATE
                || Math.abs((long) z) > Exploration.MAX_CHUNK_COORDINATE)
            throw new IllegalArgumentException("Tile outside world");
        return directory.resolve(x + "_" + z + ".tile");
    }

    public Optional<SurfaceTile> load(int x, int z) throws IOException {
        Path path = file(x, z);
        // Twelve header bytes plus 256 four-byte colours make 1036; a missing or differently sized
        // file reads as no tile, while I/O errors during reading still propagate.
        if (!Files.isRegularFile(path) || Files.size(path) != 12L + 256 * 4) return Optional.empty();
        try (DataInputStream input = new DataInputStream(Files.newInputStream(path))) {
            if (input.readInt() != MAGIC || input.readInt() != x || input.readInt() != z)
                return Optional.empty();
            int[] colors = new int[256];
            for (int i = 0; i < colors.length; i++) colors[i] = input.readInt();
            return Optional.of(new SurfaceTile(x, z, colors));
        }
    }

    public void save(SurfaceTile tile) throws IOException {
        Path target = file(tile.x(), tile.z());
        Files.createDirectories(directory);
        Path temporary = Files.createTempFile(directory, ".tile-", ".tmp");
        try {
            try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(temporary))) {
                output.writeInt(MAGIC);
                output.writeInt(tile.x());
                output.writeInt(tile.z());
                for (int color : tile.colors()) output.writeInt(color);
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
