// Stand-in for EasyAuth's account database: accounts by lower-case name in one Gson file
// (config/EasyAuth/users.json in the server folder), rewritten atomically on each change.
package xyz.nikitacartes.easyauth.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class AuthDatabase {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private Path file;
    private Map<String, PlayerEntryV1> users = new LinkedHashMap<>();

    public synchronized void open(Path file) throws IOException {
        Map<String, PlayerEntryV1> loaded = new LinkedHashMap<>();
        if (Files.exists(file)) {
            try {
                Map<String, PlayerEntryV1> read = GSON.fromJson(Files.readString(file),
                        new TypeToken<LinkedHashMap<String, PlayerEntryV1>>() { }.getType());
                if (read == null) throw new IOException("Empty EasyAuth database " + file);
                loaded.putAll(read);
            } catch (JsonParseException error) {
                throw new IOException("Corrupt EasyAuth database " + file, error);
            }
        }
        this.users = loaded;
        this.file = file;
    }

    public synchronized boolean isOpen() {
        return file != null;
    }

    public synchronized void close() {
        file = null;
        users = new LinkedHashMap<>();
    }

    /** The account of that name (any case), or null if nobody registered it. */
    public synchronized PlayerEntryV1 getUserData(String username) {
        if (file == null) throw new IllegalStateException("EasyAuth database is not open");
        return users.get(username.toLowerCase(Locale.ROOT));
    }

    public synchronized void save(PlayerEntryV1 entry) throws IOException {
        if (file == null) throw new IllegalStateException("EasyAuth database is not open");
        Map<String, PlayerEntryV1> next = new LinkedHashMap<>(users);
        next.put(entry.username.toLowerCase(Locale.ROOT), entry);
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(next));
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        users = next;
    }
}
