// Stand-in for Fabric API's ClientLifecycleEvents: called when a client stops.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    private ClientLifecycleEvents() {
    }

    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(listeners -> client -> {
        for (ClientStopping listener : listeners) listener.onClientStopping(client);
    });

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
