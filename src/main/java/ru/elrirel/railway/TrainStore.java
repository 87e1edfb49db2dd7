/*
 * Persists running trains and their seated passengers as JSON under the world folder. load checks
 * what Gson read, and save replaces the file through a synced temporary copy that is atomically
 * moved into place.
 */
package ru.elrirel.railway;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

/** Running trains and their seated passengers, kept across restarts. */
final class TrainStore {
    record Seat(UUID player, int coach, int seat, boolean noGravity) { }
    record Train(String link, UUID id, ShuttleMotion motion, List<Seat> seats) {
        Train {
            seats = List.copyOf(seats);
        }
    }
    record Snapshot(int version, List<Train> trains) {
        Snapshot {
            trains = List.copyOf(trains);
        }
    }
    private static final Gson JSON = new Gson();
    private final Path file;

    TrainStore(Path world) { file = world.resolve("elrirel/railway-trains.json"); }

    Snapshot load() throws IOException {
        // A missing file counts as an empty version-1 store, not as an error.
        if (!Files.exists(file)) return new Snapshot(1, List.of());
        // Parse and mapping errors surface as RuntimeException and are rethrown as IOException, so
        // callers handle one failure type.
        try {
            Snapshot saved = JSON.fromJson(Files.readString(file), Snapshot.class);
            // Only version 1 is accepted. Gson returns null for empty text, and that is rejected
            // here too.
            if (saved == null || saved.version() != 1) throw new IOException("Invalid railway trains");
            for (Train train : saved.trains())
                if (train.link() == null || train.id() == null || train.motion() == null
                        || train.seats().stream().anyMatch(seat -> seat.player() == null))
                    throw new IOException("Invalid railway train");
            return saved;
        } catch (RuntimeException error) { throw new IOException("Invalid railway trains", error); }
    }

    void save(Snapshot snapshot) throws IOException {
        Path directory = file.getParent();
        // The temporary file sits in the target directory, so the move below stays on one file
        // system.
        Files.createDirectories(directory); Path temp = Files.createTempFile(directory, ".trains-", ".tmp");
        try {
            Files.writeString(temp, JSON.toJson(snapshot), StandardCharsets.UTF_8);
            // Forces the data to disk before the rename makes it visible.
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { channel.force(true); }
            // After a successful move the temporary path is gone and deleteIfExists is a no-op. On
            // failure it removes the leftover file.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Syncs the directory so that the rename itself is durable.
            try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) { channel.force(true); }
        } finally { Files.deleteIfExists(temp); }
    }
}
