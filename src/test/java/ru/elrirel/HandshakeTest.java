/*
 * Runs a dedicated test server and checks the handshake from both ends. A client with the mod gets
 * the version greeting in chat and the sign-in screen and stays connected. A client reporting an
 * old version is disconnected with the update message. One that never says hello is dropped once
 * the wait runs out.
 */
package ru.elrirel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.network.HelloPayload;

class HandshakeTest {
    /**
     * The folder is kept after the test.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void clientWithTheModIsGreetedAndShownTheSignInScreen() {
        try (TestServer host = new TestServer(folder)) {
            Connection alice = host.join("Alice");
            // Three ticks are enough for the greeting and the screen to arrive.
            host.tick(3);
            assertTrue(alice.client().gui.hud.getChat().getMessages().stream()
                    .anyMatch(message -> message.getString().equals("SECTOLCRAFT " + ElrirelMod.VERSION)));
            assertTrue(alice.client().screenLines().contains("Регистрация"));
            assertNull(alice.disconnectReason());
        }
    }

    @Test
    void wrongVersionIsDisconnectedAndSilenceTimesOut() {
        try (TestServer host = new TestServer(folder)) {
            host.join("Carol");
            SilentClient outdated = new SilentClient(), silent = new SilentClient();
            // Players joined through the helper below get a SilentClient as their remote instead
            // of a test client, so no hello is sent for them.
            ServerPlayer old = join(host, outdated, "Dave");
            join(host, silent, "Erin");
            // A hello with the current protocol but version 0.9 is fed straight to the server's
            // receiver for that player.
            ServerPlayNetworking.receive(old, HelloPayload.TYPE.id(), PayloadTypeRegistry.serverboundPlay()
                    .encode(new HelloPayload(ElrirelMod.PROTOCOL, "0.9"), RegistryAccess.GLOBAL));
            assertEquals("SECTOLCRAFT: required version " + ElrirelMod.VERSION + ". Update the pack and restart Minecraft.",
                    outdated.reason.getString());

            // 199 ticks after joining, the silent player is still connected, and two ticks later
            // it is dropped, so the wait ends on the 200th or 201st tick.
            host.tick(199);
            assertNull(silent.reason);
            host.tick(2);
            assertEquals("SECTOLCRAFT: client handshake timed out. Update the pack.", silent.reason.getString());
            // The first player, joined as a normal client, stays connected through all of this.
            assertNull(host.clients.getFirst().disconnectReason());
        }
    }

    private static ServerPlayer join(TestServer host, SilentClient client, String name) {
        ServerPlayer player = new ServerPlayer(host.server, host.server.overworld(), new GameProfile(UUID.randomUUID(), name));
        host.server.getPlayerList().placeNewPlayer(client, player);
        return player;
    }
}
