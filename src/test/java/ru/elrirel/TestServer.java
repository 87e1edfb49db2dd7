/*
 * Starts a dedicated server in a given folder after copying the auth settings from the example
 * folder. It joins test clients to that server and ticks the server and the clients together. Used
 * in try-with-resources, so that close stops the server after each test.
 */
package ru.elrirel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.Main;
import net.minecraft.server.dedicated.DedicatedServer;

/** The example's host for tests: a dedicated server in a folder (again to restart it) with the admin's EasyAuth settings, and clients. */
public final class TestServer implements AutoCloseable {
    public final Path folder;
    public final DedicatedServer server;
    public final List<Connection> clients = new ArrayList<>();

    public TestServer(Path folder) {
        this.folder = folder;
        try {
            // The settings are copied before Main.start, so the server reads them at start;
            // REPLACE_EXISTING lets a later server in the same folder copy over the earlier files.
            Files.createDirectories(folder.resolve("config/EasyAuth"));
            for (String file : List.of("main.json", "extended.json"))
                Files.copy(Path.of("example/config/EasyAuth", file), folder.resolve("config/EasyAuth").resolve(file),
                        StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        server = Main.start(folder);
    }

    public Connection join(String name) {
        Connection client = Main.connect(server, folder, name);
        clients.add(client);
        return client;
    }

    public void tick(int count) {
        for (int tick = 0; tick < count; tick++) {
            // Each server tick is followed by one tick of every joined client, in join order.
            server.tickServer(() -> false);
            clients.forEach(Connection::tick);
        }
    }

    @Override
    public void close() {
        // Halting only a running server lets close run even after the server has already stopped.
        if (server.isRunning()) server.halt(false);
    }
}
