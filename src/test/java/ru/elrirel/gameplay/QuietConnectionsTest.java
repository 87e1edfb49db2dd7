/*
 * Checks two server-side quietening rules. Join and leave notices never reach other players, while
 * ordinary system broadcasts still do. Once the land store's transactions have been put into a
 * failed state, player data files are no longer written when a player leaves.
 */
package ru.elrirel.gameplay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.land.LandService;

class QuietConnectionsTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void joinsAndLeavesAreNotBroadcast() {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer alice = host.join("Alice").player();
            host.join("Bob").leave();
            // A control message proving that Alice's message log does receive broadcasts at all.
            host.server.getPlayerList().broadcastSystemMessage(Component.literal("Сервер перезапустится"), false);
            // Translatable messages become their keys so the vanilla join and leave keys can be
            // matched; anything else becomes its plain text.
            List<String> heard = alice.receivedMessages().stream().map(sent -> sent.text().getContents() instanceof
                    TranslatableContents text ? text.getKey() : sent.text().getString()).toList();
            assertTrue(heard.contains("Сервер перезапустится"));
            // The whole list is the failure message, to show what was heard instead.
            assertFalse(heard.contains("multiplayer.player.joined") || heard.contains("multiplayer.player.left"), heard.toString());
        }
    }

    @Test
    void playerSavesAreFrozenWhileTheLandStoreHasFailed() {
        try (TestServer host = new TestServer(folder)) {
            var alice = host.join("Alice");
            var bob = host.join("Bob");
            Path players = host.server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
            // Player data files are named after the player's UUID string with a .dat extension.
            Path aliceFile = players.resolve(alice.player().getStringUUID() + ".dat");
            Path bobFile = players.resolve(bob.player().getStringUUID() + ".dat");
            alice.leave();
            // Control: before the fault, leaving writes the file.
            assertTrue(Files.exists(aliceFile));
            // fault puts the land store's transactions into a failed state; from then on Bob's
            // leave must not create his file.
            LandService.get(host.server).transactions().fault();
            bob.leave();
            assertFalse(Files.exists(bobFile));
        }
    }
}
