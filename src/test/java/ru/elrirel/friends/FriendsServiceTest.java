/*
 * Exercises friendship through real client screens and server calls. Bob sends requests by name
 * from the map's friends screen, Alice answers through FriendsService.perform, and building rights
 * granted from Bob's terminal decide whether Alice can break a block on his land. Blocking refuses
 * later requests. A second test checks that friends see each other on the locator bar, that a new
 * request is announced on the HUD, and that the map can centre on a friend.
 */
package ru.elrirel.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.OnLand;
import ru.elrirel.TestServer;
import ru.elrirel.client.map.WorldMapScreen;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;
import ru.elrirel.network.FriendsActionPayload;
import ru.elrirel.network.FriendsActionPayload.Action;

class FriendsServiceTest {
    @TempDir(cleanup = CleanupMode.NEVER) // the clients' map cache may still be writing into it
    Path folder;

    @Test
    void friendsAreInvitedByNameAndGivenBuildingRightsFromTheTerminal() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer alice = Settler.settle(host, host.join("Alice"), new Plot(0, 8));
            var bobLink = host.join("Bob");
            ServerPlayer bob = Settler.settle(host, bobLink, new Plot(0, 0));
            Minecraft client = bobLink.client();
            FriendsService friends = FriendsService.get(host.server);

            // The M key opens the map screen, whose friends tab holds the request form.
            client.pressKey(InputConstants.KEY_M);
            host.tick(2);
            client.click("Друзья");
            host.tick(5);
            client.click("Добавить друга");
            client.typeText("Nobody");
            client.click("Отправить заявку");
            host.tick(5);
            // A name with no registered player is refused with a message instead of creating a
            // request.
            assertTrue(client.screenLines().contains("Зарегистрированный игрок не найден"));
            // Six backspaces clear the six letters of "Nobody" before the real name is typed.
            for (int key = 0; key < 6; key++) client.pressKey(InputConstants.KEY_BACKSPACE);
            client.typeText("Alice");
            client.click("Отправить заявку");
            host.tick(5);
            assertTrue(client.screenLines().contains("Заявка отправлена"));
            // Alice's client state is shared with Bob's in this JVM, so she answers through the service itself.
            assertEquals("Теперь вы друзья", friends.perform(alice, action(Action.ACCEPT, bob.getUUID())));

            BlockPos feet = bob.blockPosition(), below = feet.below(2);
            alice.snapTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, 0, 0);
            // Alice stands where Bob stands and tries to break the block two below his feet;
            // without rights the attempt fails.
            assertFalse(new ServerPlayerGameMode(alice).destroyBlock(below));
            OnLand.openTerminal(bob);
            host.tick(3);
            client.click("Друзья");
            host.tick(5);
            client.click("Alice");
            host.tick(3);
            // Choosing building rights at the region level must let Alice break the same block
            // afterwards.
            client.click("Строительство");
            host.tick(5);
            client.click("Регион");
            host.tick(5);
            assertTrue(client.screenLines().contains("Разрешение на строительство обновлено"));
            assertTrue(new ServerPlayerGameMode(alice).destroyBlock(below));

            host.tick(5);
            // Alice blocks Bob through the service, so Bob's next request to her must be refused.
            assertEquals("Игрок заблокирован", friends.perform(alice, action(Action.BLOCK, bob.getUUID())));
            // Two back clicks return from the friend's page to the list that has the add-friend
            // button.
            client.click("Вернуться");
            client.click("Вернуться");
            client.click("Добавить друга");
            client.typeText("Alice");
            client.click("Отправить заявку");
            host.tick(5);
            assertTrue(client.screenLines().contains("Игрок не принимает ваши заявки"));
        }
    }

    @Test
    void friendsShowOnTheMapAndTheLocatorBarAndANewRequestIsAnnounced() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Connection bobLink = host.join("Bob");
            ServerPlayer bob = Settler.settle(host, bobLink, new Plot(0, 0));
            Connection aliceLink = host.join("Alice");
            ServerPlayer alice = Settler.settle(host, aliceLink, new Plot(0, 8));
            FriendsService friends = FriendsService.get(host.server);
            host.tick(20);
            // Before they are friends, Bob is not among the transmitters Alice's locator bar sees.
            assertFalse(alice.level().getWaypointManager().transmittersSeenBy(alice).contains(bob));

            // The invite names Bob by name, with NONE in the id fields, just as the request form
            // sends it.
            friends.perform(alice, new FriendsActionPayload(1, 0, Action.INVITE, FriendsActionPayload.NONE, "Bob",
                    FriendsActionPayload.NONE, false, 0));
            host.tick(20);
            // Bob's HUD announces the new request and points to the map's friends tab.
            assertTrue(bobLink.client().frameLines().contains("Новая заявка · M → Друзья"));
            friends.perform(bob, action(Action.ACCEPT, alice.getUUID()));
            host.tick(20);
            // After Bob accepts, Alice's locator bar sees him.
            assertTrue(alice.level().getWaypointManager().transmittersSeenBy(alice).contains(bob));

            // Alice's client handles its packets last, so the shared client state is hers
            Minecraft client = aliceLink.client();
            client.pressKey(InputConstants.KEY_M);
            host.tick(2);
            client.click("Друзья");
            host.tick(5);
            client.click("Bob");
            host.tick(5);
            client.click("Показать на карте");
            host.tick(2);
            assertTrue(client.screenLines().contains("Bob"));
            WorldMapScreen map = (WorldMapScreen) client.gui.screen();
            // The map centres on the middle of Bob's block, his block X plus 0.5.
            assertEquals(bob.getBlockX() + 0.5, map.projection().centerX());
        }
    }

    /**
     * Builds an action that names its target by UUID, with an empty name and NONE in the other id
     * field.
     */
    private static FriendsActionPayload action(Action action, UUID target) {
        return new FriendsActionPayload(1, 0, action, target, "", FriendsActionPayload.NONE, false, 0);
    }
}
