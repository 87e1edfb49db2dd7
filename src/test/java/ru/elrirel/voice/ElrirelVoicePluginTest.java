/*
 * Checks that the voice plugin cancels voice from players who have not signed in, who sit in the
 * lobby, or whose client is not compatible. The world's railway setting is written off before
 * start, so settling does not wait for stations. Alice registers and is waited for until she
 * leaves the lobby. Dave joins directly in the overworld through a silent client and is marked
 * authenticated. Microphone packets, received audio and group actions are then checked for each of
 * the three players.
 */
package ru.elrirel.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.server.VoiceServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.SilentClient;
import ru.elrirel.TestServer;
import ru.elrirel.land.LandService;

import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;

/**
 * A single test covers all three cancellation cases on one server.
 */
class ElrirelVoicePluginTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void voiceOfPlayersNotSignedInNotCompatibleOrInTheLobbyIsCancelled() throws IOException {
        // Starter plots wait for railway stations unless the world's railway setting is off.
        Files.createDirectories(folder.resolve("world/elrirel"));
        // The settings file must exist before the server starts, which is why it is written ahead
        // of the try block.
        Files.writeString(folder.resolve("world/elrirel/railway-settings.json"), """
                {"enabled": false, "spacing": 4000, "blocksPerTick": 1024, "recipe": {"cobblestone": {"count": 1, "value": 1}}}""");
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer alice = host.join("Alice").player(), bob = host.join("Bob").player();
            host.tick(3);
            VoiceServer voice = VoiceServer.get(host.server);
            voice.connect(alice);
            voice.connect(bob);
            // Alice registers with the password given twice. Bob never signs in, so every one of
            // his checks must fail.
            host.server.getCommands().performPrefixedCommand(alice.createCommandSourceStack(), "register 12345678 12345678");
            host.tick(1);
            // Registration alone leaves Alice in the lobby, where her voice is still cancelled.
            assertEquals(LandService.LOBBY, alice.level().dimension());
            assertFalse(voice.microphone(alice, new byte[] {1}, false));
            assertFalse(voice.microphone(bob, new byte[] {1}, false));
            // Waits up to a thousand ticks for Alice to be moved to the overworld.
            for (int tick = 0; tick < 1000 && !alice.level().dimension().equals(Level.OVERWORLD); tick++) host.tick(1);

            // Dave is added through the player list with a silent client, so he is signed in and
            // in the overworld without a voice-compatible client.
            ServerPlayer dave = new ServerPlayer(host.server, host.server.overworld(), new GameProfile(UUID.randomUUID(), "Dave"));
            host.server.getPlayerList().placeNewPlayer(new SilentClient(), dave);
            ((PlayerAuth) dave).easyAuth$setAuthenticated(true);
            // Dave is placed one block from Alice, within hearing range.
            dave.teleportTo(host.server.overworld(), alice.getX() + 1, alice.getY(), alice.getZ(), Set.of(), 0.0F, 0.0F, true);
            voice.connect(dave);
            host.tick(1);
            // Alice's voice now passes, yet Dave receives nothing, and his own packet is
            // cancelled.
            assertTrue(voice.microphone(alice, new byte[] {2}, false));
            assertEquals(List.of(), voice.takeReceived(dave));
            assertFalse(voice.microphone(dave, new byte[] {3}, false));
            // Only Alice can create a group. Bob and Dave cannot join it, and Bob cannot create
            // one.
            Group group = voice.createGroup(alice, "Соседи");
            assertNotNull(group);
            assertFalse(voice.joinGroup(bob, group.getId()));
            assertFalse(voice.joinGroup(dave, group.getId()));
            assertNull(voice.createGroup(bob, "Лобби"));
        }
    }
}
