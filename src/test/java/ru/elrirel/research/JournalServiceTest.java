/*
 * Checks the quest journal: the server ticks off steps from the player's inventory and skills, and
 * the client shows the current quest. The first test goes from the on-screen hint through the
 * world map and the journal screen, then into the hide-hints and line-tracking actions. The second
 * test reads JournalService.snapshot directly to find where each step's check turns from 0 to 1.
 * Quests are looked up by id through QuestJournal.index, and the snapshot's checks list is indexed
 * the same way.
 */
package ru.elrirel.research;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.client.map.WorldMapScreen;
import ru.elrirel.client.research.ClientJournal;
import ru.elrirel.client.research.JournalScreen;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;

/**
 * Both tests use a player settled on a plot of their own, so the home quest has a plot to refer
 * to.
 */
class JournalServiceTest {
    // The client's map cache keeps writing under the folder after the server stops, so it is not deleted.
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void journalTicksOffStepsAndItsScreenShowsAndActs() {
        try (TestServer host = new TestServer(folder)) {
            Connection bob = Workshop.settle(host, "Bob");
            ServerPlayer player = bob.player();
            // Thirty-two planks and a stone pickaxe are enough to finish both the home and tools
            // quests, which the next assertion expects within twenty-one ticks.
            player.getInventory().add(new ItemStack(Items.OAK_PLANKS, 32));
            player.getInventory().add(new ItemStack(Items.STONE_PICKAXE));
            host.tick(21);
            assertTrue(player.entityTags().containsAll(List.of("elrirel.quest.done.home", "elrirel.quest.done.tools")));
            // With home and tools done, the client's current quest is the map quest, and its title
            // and key hint appear in the frame overlay.
            assertEquals(QuestJournal.index("map"), ClientJournal.state().current());
            assertTrue(bob.client().frameLines().containsAll(List.of("Карта мира", "Нажмите M, чтобы открыть карту мира.")));

            // Opening the map finishes its quest; the journal shows the next one with its steps and hint.
            bob.client().pressKey('M');
            host.tick(21);
            // The map screen is kept so its projection can be checked after the journal's "show on
            // map" button is used.
            WorldMapScreen map = assertInstanceOf(WorldMapScreen.class, bob.client().gui.screen());
            assertTrue(bob.client().click("Задания"));
            host.tick(2);
            assertInstanceOf(JournalScreen.class, bob.client().gui.screen());
            // The journal screen lists the research table quest, one unchecked step, and the start
            // of its hint text.
            assertTrue(bob.client().screenLines().containsAll(List.of("▶ Стол исследователя",
                    "□ Создайте стол исследователя на верстаке",
                    "Создайте стол исследователя на верстаке, поставьте его на своём")));

            // "Show on map" centres the map on the player's home block. The half-block offset puts
            // the centre at the middle of that block, so a home at x 640 centres at 640.5.
            assertTrue(bob.client().click("Показать на карте"));
            LandState.Home home = LandService.get(host.server).state().home(player.getUUID());
            assertEquals(home.x() + 0.5, map.projection().centerX());
            assertEquals(home.z() + 0.5, map.projection().centerZ());

            assertTrue(bob.client().click("Задания"));
            // Hiding hints is a server round trip, so the ticks run before the client's hidden
            // flag and the overlay are checked.
            assertTrue(bob.client().click("Скрыть подсказки"));
            host.tick(3);
            assertTrue(ClientJournal.state().hidden());
            assertFalse(bob.client().frameLines().contains("Стол исследователя"));

            // Once an expedition was accepted its line can be tracked instead.
            player.addTag("elrirel.journal.accepted.EXPEDITIONS");
            // The tag alone makes the expeditions line selectable once the journal has synced, so
            // no expedition is run here.
            host.tick(20);
            assertTrue(bob.client().click("Экспедиции"));
            assertTrue(bob.client().click("Отслеживать линию"));
            host.tick(3);
            assertEquals(QuestJournal.Line.EXPEDITIONS, ClientJournal.state().line());
        }
    }

    /**
     * 31 planks leave the home check at 0 and 32 set it to 1, so 32 is the threshold. A wooden
     * pickaxe does not satisfy the tools step but a stone one does. The metallurgy step passes as
     * soon as basics.metallurgy is in the profile.
     */
    @Test
    void stepsNeedEnoughItemsAStonePickaxeOrAnotherQuestDone() {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer player = Workshop.settle(host, "Bob").player();
            player.getInventory().add(new ItemStack(Items.OAK_PLANKS, 31));
            player.getInventory().add(new ItemStack(Items.WOODEN_PICKAXE));
            // Each entry in checks is the state of one quest, read at that quest's index.
            List<Integer> checks = JournalService.snapshot(player).checks();
            assertEquals(0, checks.get(QuestJournal.index("home")));
            assertEquals(0, checks.get(QuestJournal.index("tools")));
            assertEquals(0, checks.get(QuestJournal.index("metallurgy")));

            player.getInventory().add(new ItemStack(Items.OAK_PLANKS, 1));
            player.getInventory().add(new ItemStack(Items.STONE_PICKAXE));
            Workshop.learn(host, player, "basics.metallurgy");
            checks = JournalService.snapshot(player).checks();
            assertEquals(1, checks.get(QuestJournal.index("home")));
            assertEquals(1, checks.get(QuestJournal.index("tools")));
            assertEquals(1, checks.get(QuestJournal.index("metallurgy")));
        }
    }
}
