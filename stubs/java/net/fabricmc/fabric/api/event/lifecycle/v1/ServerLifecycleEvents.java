// Stand-in for Fabric API's ServerLifecycleEvents: fired by the server as it starts and stops.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {
    }

    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(listeners -> server -> {
        for (ServerStarting listener : listeners) listener.onServerStarting(server);
    });
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(listeners -> server -> {
        for (ServerStarted listener : listeners) listener.onServerStarted(server);
    });
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(listeners -> server -> {
        for (ServerStopping listener : listeners) listener.onServerStopping(server);
    });
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(listeners -> server -> {
        for (ServerStopped listener : listeners) listener.onServerStopped(server);
    });

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
