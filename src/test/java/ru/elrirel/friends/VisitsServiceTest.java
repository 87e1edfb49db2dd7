/*
 * Runs a full server with two clients to test visits end to end. Alice befriends Bob through
 * friend actions; Bob then invites her from his terminal's Friends menu, and she accepts from her
 * own map menu. Damage cancels the five-second countdown, a second accept brings her to Bob's
 * terminal, and that terminal's "go home" sends her back to the exact block she left.
 */
package ru.elrirel.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.OnLand;
import ru.elrirel.TestServer;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;
import ru.elrirel.network.FriendsActionPayload;
import ru.elrirel.network.FriendsActionPayload.Action;

class VisitsServiceTest {
    @TempDir(cleanup = CleanupMode.NEVER) // the clients' map cache may still be writing into it
    Path folder;

    @Test
    void aGuestInvitedFromTheHostsTerminalComesAfterTheCountdownAndGoesHomeThroughIt() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Connection bobLink = host.join("Bob");
            // Settle may move eastwards from the given plot, so Bob and Alice get plots of their
            // own at least eight plots apart.
            ServerPlayer bob = Settler.settle(host, bobLink, new Plot(0, 0));
            Connection aliceLink = host.join("Alice");
            ServerPlayer alice = Settler.settle(host, aliceLink, new Plot(0, 8));
            FriendsService friends = FriendsService.get(host.server);
            // Friend invitations go by name, so the id fields are NONE; the later accept does the
            // opposite and names Alice by id with an empty name.
            friends.perform(alice, new FriendsActionPayload(1, 0, Action.INVITE, FriendsActionPayload.NONE, "Bob",
                    FriendsActionPayload.NONE, false, 0));
            friends.perform(bob, new FriendsActionPayload(1, 0, Action.ACCEPT, alice.getUUID(), "",
                    FriendsActionPayload.NONE, false, 0));
            // Alice's position is kept before any travel so her return can be compared block for
            // block; openTerminal puts a terminal by Bob and returns its position.
            BlockPos home = alice.blockPosition(), terminal = OnLand.openTerminal(bob);
            host.tick(3);
            Minecraft hosting = bobLink.client(), guest = aliceLink.client();
            // Bob goes through Friends, then Alice's entry, then the visit invitation; Alice's HUD
            // line points her to the M key.
            click(host, hosting, "Друзья", "Alice", "Пригласить в гости");
            assertTrue(guest.frameLines().contains("Bob зовёт в гости · M → Друзья"));

            // Alice's client handles its packets after Bob's, so the shared client state is hers from here on
            guest.pressKey(InputConstants.KEY_M);
            // The "· 1" in the label is the count of pending visit invitations, so exactly one is
            // expected.
            click(host, guest, "Друзья", "В гости · 1", "Принять приглашение");
            assertTrue(guest.screenLines().contains("Переход через 5 секунд · урон отменит его"));
            // One point of generic damage during the countdown is enough to cancel the move.
            alice.hurtServer(alice.level(), DamageSource.generic(), 1);
            host.tick(1);
            assertTrue(guest.screenLines().contains("Переход отменён: вы получили урон"));
            // The offer stays open after a cancellation, so accepting again restarts the
            // countdown.
            click(host, guest, "Принять приглашение");
            // Six seconds covers the five-second countdown with a second to spare.
            waitSeconds(host, 6);
            // A squared distance of 18 allows a little over four blocks around the terminal.
            assertTrue(alice.blockPosition().distSqr(terminal) <= 18, "at the host's terminal");

            Settler.use(alice, terminal);
            click(host, guest, "Вернуться домой");
            waitSeconds(host, 6);
            // Going home returns Alice to the exact block recorded before she left.
            assertEquals(home, alice.blockPosition());
        }
    }

    /**
     * Ticks three times before and after each click so that packets from the previous step are
     * handled and the new screen is built; the label is the failure message.
     */
    private static void click(TestServer host, Minecraft client, String... labels) {
        for (String label : labels) {
            host.tick(3);
            assertTrue(client.click(label), label);
            host.tick(3);
        }
    }

    /**
     * Each second is 20 ticks, and each tick also sleeps 50 ms so timers that measure real time
     * advance with the game: six seconds makes 120 ticks and about six seconds of wall time.
     */
    private static void waitSeconds(TestServer host, int seconds) throws InterruptedException {
        for (int tick = 0; tick < seconds * 20; tick++) {
            host.tick(1);
            Thread.sleep(50);
        }
    }
}
