package ru.elrirel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.network.HelloPayload;

class HandshakeTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    /** A client that has the mod's channels but speaks only when the test tells it to. */
    private static final class SilentClient implements ServerGamePacketListenerImpl.Remote {
        Component reason;

        @Override
        public void configure(ServerGamePacketListenerImpl connection) {
            ServerPlayNetworking.announce(connection.player, ClientPlayNetworking.getGlobalReceivers());
        }

        @Override
        public void send(Packet<?> packet) {
        }

        @Override
        public void sendCustomPayload(Identifier id, byte[] data) {
        }

        @Override
        public void disconnect(Component reason) {
            this.reason = reason;
        }
    }

    @Test
    void clientWithTheModIsGreetedAndShownTheSignInScreen() {
        try (TestServer host = new TestServer(folder)) {
            Connection alice = host.join("Alice");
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
            ServerPlayer old = join(host, outdated, "Dave");
            join(host, silent, "Erin");
            ServerPlayNetworking.receive(old, HelloPayload.TYPE.id(), PayloadTypeRegistry.serverboundPlay()
                    .encode(new HelloPayload(ElrirelMod.PROTOCOL, "0.9"), RegistryAccess.GLOBAL));
            assertEquals("SECTOLCRAFT: required version " + ElrirelMod.VERSION + ". Update the pack and restart Minecraft.",
                    outdated.reason.getString());

            host.tick(199);
            assertNull(silent.reason);
            host.tick(2);
            assertEquals("SECTOLCRAFT: client handshake timed out. Update the pack.", silent.reason.getString());
            assertNull(host.clients.getFirst().disconnectReason());
        }
    }

    private static ServerPlayer join(TestServer host, SilentClient client, String name) {
        ServerPlayer player = new ServerPlayer(host.server, host.server.overworld(), new GameProfile(UUID.randomUUID(), name));
        host.server.getPlayerList().placeNewPlayer(client, player);
        return player;
    }
}
