/*
 * Checks the player list shown while Tab is held. Alice and Bob are made friends through the
 * friends store, Alice is credited 150 coins, and Bob's client frame must then show the online
 * count, the friends online, the coin leaders with Alice first, and Bob's own rank and balance.
 * Releasing Tab must hide that list again.
 */
package ru.elrirel.friends;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.economy.WalletService;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;

class CommunityServiceTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;


    @Test
    void holdingTabShowsPlayersAndFriendsOnlineTheLeadersAndOwnRank() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer alice = Settler.settle(host, host.join("Alice"), new Plot(0, 8));
            Connection link = host.join("Bob");
            ServerPlayer bob = Settler.settle(host, link, new Plot(0, 0));
            FriendsStore friends = FriendsService.get(host.server).store();
            // The invite from Alice and Bob's accept are both made on the store, so no screen is
            // used to set up the friendship.
            friends.invite(alice.getUUID(), bob.getUUID(), 1);
            friends.accept(bob.getUUID(), alice.getUUID());
            WalletService.get(host.server).credit(alice.getUUID(), 150);
            // Forty ticks let the server send the friends and leaderboard data to Bob's client
            // before the frame is drawn.
            host.tick(40);

            Minecraft client = link.client();
            client.holdKey(InputConstants.KEY_TAB, true);
            List<String> tab = client.frameLines();
            // With Bob at 0 coins he ranks second behind Alice's 150, and Alice is listed as the
            // one friend online.
            assertTrue(tab.containsAll(List.of("В игре: 2 / " + host.server.getMaxPlayers(), "Друзья в сети · 1", "Alice",
                    "1. Alice", "150", "2. Bob", "Ваше место: 2  ·  Монеты: 0")), tab.toString());
            // Bob's own name does not appear as a plain line, so the friends section lists others
            // only.
            assertFalse(tab.contains("Bob"));
            client.holdKey(InputConstants.KEY_TAB, false);
            assertFalse(client.frameLines().contains("1. Alice"));
        }
    }
}
