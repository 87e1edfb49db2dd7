/*
 * Saves several world data files, and optionally one player's data file, as one unit that survives
 * a crash. commit packs everything into a checksummed journal, publishes it with an atomic rename,
 * writes each target through its own temporary file and rename, then deletes the journal. recover
 * replays a journal that is still on disk after a crash. Both are synchronized on the store, so a
 * commit and a recovery never interleave.
 */
package ru.elrirel.economy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Writes the files of one transaction together: first a journal holding all of them, then each file,
 * then the journal is removed. A crash leaves either a whole journal, which {@link #recover()} applies,
 * or a half-written one, which it drops, so the world holds all files of a transaction or none.
 */
public final class WorldTransactionStore {
    /**
     * Marks the start of a journal; recover rejects any file that does not begin with it.
     */
    private static final int MAGIC = 0x454c5458;

    public enum File {
        LAND("elrirel/land.json"),
        WALLETS("elrirel/wallets.json"),
        MARKET("elrirel/market.json");

        private final String path;

        File(String path) {
            this.path = path;
        }
    }

    private final Path world;
    private final Path journal;
    private final Path partial;
    /**
     * Volatile so that failed() can be read without holding the store's lock.
     */
    private volatile boolean failed;

    public WorldTransactionStore(Path world) {
        this.world = world;
        this.journal = world.resolve("elrirel/transaction.journal");
        this.partial = world.resolve("elrirel/transaction.journal.tmp");
    }

    public Path path(File file) {
        return world.resolve(file.path);
    }

    public synchronized void commit(UUID txId, Map<File, byte[]> files, UUID player, byte[] playerData)
            throws IOException {
        // Player and player data must be given together or both be null.
        if ((player == null) != (playerData == null)) throw new IllegalArgumentException("Player data without player");
        Files.createDirectories(journal.getParent());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeLong(txId.getMostSignificantBits());
        out.writeLong(txId.getLeastSignificantBits());
        // Journal layout: magic number, transaction id, file count, then each file's enum name,
        // length and bytes, then an optional player id with data, and finally a CRC32 of
        // everything before it.
        out.writeInt(files.size());
        for (var entry : files.entrySet()) {
            out.writeUTF(entry.getKey().name());
            out.writeInt(entry.getValue().length);
            out.write(entry.getValue());
        }
        out.writeBoolean(player != null);
        if (player != null) {
            out.writeLong(player.getMostSignificantBits());
            out.writeLong(player.getLeastSignificantBits());
            out.writeInt(playerData.length);
            out.write(playerData);
        }
        CRC32 crc = new CRC32();
        // The checksum covers only the bytes written so far, so it does not include itself.
        crc.update(bytes.toByteArray());
        out.writeLong(crc.getValue());
        Files.write(partial, bytes.toByteArray());
        // The rename makes the journal appear whole or not at all; a crash before it leaves only
        // the .tmp file, which recover deletes.
        Files.move(partial, journal, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        apply(files, player, playerData);
        // Deleted only after every file is written; if apply throws, the journal stays on disk for
        // recover to replay.
        Files.delete(journal);
    }

    public synchronized void recover() throws IOException {
        // A leftover temporary journal was never published, so its transaction is dropped.
        Files.deleteIfExists(partial);
        if (!Files.exists(journal)) return;
        byte[] data = Files.readAllBytes(journal);
        try {
            CRC32 crc = new CRC32();
            // Checksum of everything except the trailing 8-byte CRC; a file shorter than 8 bytes
            // throws here and is reported as damaged.
            crc.update(data, 0, data.length - Long.BYTES);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != MAGIC) throw new IOException("Unknown transaction journal");
            // The transaction id is skipped; only the files are replayed.
            in.readLong();
            in.readLong();
            EnumMap<File, byte[]> files = new EnumMap<>(File.class);
            for (int count = in.readInt(); count > 0; count--) {
                // An unknown file name makes valueOf throw IllegalArgumentException, which is
                // reported as damage.
                File file = File.valueOf(in.readUTF());
                files.put(file, in.readNBytes(in.readInt()));
            }
            UUID player = in.readBoolean() ? new UUID(in.readLong(), in.readLong()) : null;
            byte[] playerData = player == null ? null : in.readNBytes(in.readInt());
            // A checksum mismatch or trailing bytes both reject the journal and leave it on disk;
            // a truncated journal ends in EOFException, which is also an IOException.
            if (in.readLong() != crc.getValue() || in.available() != 0)
                throw new IOException("Damaged transaction journal");
            apply(files, player, playerData);
        } catch (RuntimeException error) {
            throw new IOException("Damaged transaction journal; refusing to guess its files", error);
        }
        // Replay writes the same bytes every time, so a crash during recover simply repeats the
        // replay on the next call.
        Files.delete(journal);
    }

    public void fault() {
        failed = true;
    }

    public boolean failed() {
        return failed;
    }

    private void apply(Map<File, byte[]> files, UUID player, byte[] playerData) throws IOException {
        for (var entry : files.entrySet()) write(path(entry.getKey()), entry.getValue());
        if (player != null) write(world.resolve("playerdata").resolve(player + ".dat"), playerData);
    }

    private static void write(Path target, byte[] data) throws IOException {
        Files.createDirectories(target.getParent());
        // Each file goes to a sibling .tmp file and is renamed over the target, so a reader sees
        // either the old or the new contents.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temporary, data);
        Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
