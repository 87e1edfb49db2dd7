/*
 * Checks the lobby for players who have not signed in. They spawn in the lobby dimension, are
 * pulled back to a fixed point with their motion stopped, and cannot be hurt. After registering
 * they reach the overworld and voice chat works for them; logging out sends them back to the lobby
 * and cuts off their microphone.
 */
package ru.elrirel.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import de.maxhenkel.voicechat.server.VoiceServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;

class LobbyTest {
    @TempDir
    Path folder;

    @Test
    void signedOutPlayerIsHeldUnharmedInTheLobbyAndLogoutSendsThereWithoutVoice() throws IOException {
        // Disabling the railway keeps the starter plot from waiting for stations, so registration
        // leads straight to the overworld.
        try (TestServer host = StarterPlotTest.withoutRailway(folder)) {
            var bob = host.join("Bob");
            host.tick(3);
            ServerPlayer player = bob.player();
            assertEquals(LandService.LOBBY, player.level().dimension());
            // Thirty blocks away and moving, the player must be back within four blocks of the
            // lobby point, with no motion, one tick later.
            player.snapTo(30.0, 70.0, 30.0, 0.0F, 0.0F);
            player.setDeltaMovement(new Vec3(1.0, 0.0, 0.0));
            host.tick(1);
            assertTrue(player.position().distanceToSqr(0.5, 64.0, 0.5) <= 16.0);
            assertEquals(Vec3.ZERO, player.getDeltaMovement());
            float health = player.getHealth();
            // hurtServer returns false and health is unchanged, so damage is refused in the lobby.
            assertFalse(player.hurtServer(player.level(), DamageSource.generic(), 5.0F));
            assertEquals(health, player.getHealth());

            StarterPlotTest.register(host, player);
            // Up to 1000 ticks for the move to the overworld after registering.
            for (int tick = 0; tick < 1000 && !player.level().dimension().equals(Level.OVERWORLD); tick++) host.tick(1);
            VoiceServer voice = VoiceServer.get(host.server);
            voice.connect(player);
            // A one-byte microphone packet is accepted while the player is signed in.
            assertTrue(voice.microphone(player, new byte[] {1}, false));
            host.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "logout");
            assertEquals(LandService.LOBBY, player.level().dimension());
            // After logout the same packet is refused.
            assertFalse(voice.microphone(player, new byte[] {1}, false));
        }
    }
}
