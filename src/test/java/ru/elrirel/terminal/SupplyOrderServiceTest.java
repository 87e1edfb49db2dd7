package ru.elrirel.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;
import ru.elrirel.research.ResearchService;

class SupplyOrderServiceTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void orderOpensWithTheTowerTakesItsCostGivesItsRewardsAndWaitsItsCooldown() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Connection link = host.join("Bob");
            ServerPlayer bob = Settler.settle(host, link, new Plot(5, 5));
            BlockPos terminal = bob.blockPosition().east();
            bob.level().setBlock(terminal, TerminalBlocks.TERMINAL.defaultBlockState(), 3);
            // Slot 0 holds 24 copper and slot 1 holds 3 iron. Emeralds start at 0.
            bob.getInventory().setItem(0, new ItemStack(Items.COPPER_INGOT, 24));
            bob.getInventory().setItem(1, new ItemStack(Items.IRON_INGOT, 3));
            Settler.use(bob, terminal);
            host.tick(2);
            assertTrue(link.client().click("Поручения"));
            assertTrue(link.client().click("Ремонт сигнальной линии"));
            // Until there is an expedition, the order only says to light the tower first.
            assertTrue(link.client().screenLines().contains("Сначала зажгите башню"), link.client().screenLines().toString());

            LandService land = LandService.get(host.server);
            // Committing this expedition is what unlocks the order in this test.
            land.commit(land.state().withExpedition(bob.getUUID(),
                    new LandState.Expedition(new Plot(12, 5), 400, 70, 176, true)), null);
            host.tick(12);
            assertTrue(link.client().screenLines().contains("Не хватает припасов"), link.client().screenLines().toString());
            // With 3 iron the button cannot be clicked. Sending its action straight to the menu is
            // still refused with a message.
            assertFalse(link.client().click("Доставить припасы"));
            assertTrue(bob.containerMenu.clickMenuButton(bob, SupplyOrders.ALL.getFirst().action()));
            assertEquals("Не хватает припасов", Settler.messages(bob).getLast());
            // A refused delivery takes nothing from the inventory.
            assertEquals(List.of(24, 3, 0), counts(bob));

            // Four iron meets the cost.
            bob.getInventory().setItem(1, new ItemStack(Items.IRON_INGOT, 4));
            host.tick(12);
            assertTrue(link.client().click("Доставить припасы"));
            host.tick(2);
            // The order costs 12 copper and 4 iron and gives 2 emeralds and 12 redstone: 24 - 12 =
            // 12, 4 - 4 = 0, 0 + 2 = 2.
            assertEquals(List.of(12, 0, 2), counts(bob));
            assertEquals(12, ResearchService.available(bob, "redstone"));
            assertEquals("Припасы доставлены, награда в инвентаре", Settler.messages(bob).getLast());
            // After delivery the order waits 20 minutes.
            assertTrue(link.client().screenLines().contains("Снова через 20 мин"), link.client().screenLines().toString());

            bob.getInventory().add(new ItemStack(Items.IRON_INGOT, 4));
            host.tick(12);
            // During the cooldown the action is refused even though the items are there, and
            // nothing is taken.
            assertTrue(bob.containerMenu.clickMenuButton(bob, SupplyOrders.ALL.getFirst().action()));
            assertEquals("Поручение ещё не обновилось", Settler.messages(bob).getLast());
            assertEquals(List.of(12, 4, 2), counts(bob));

            // Twenty minutes later the order can be delivered again.
            land.commit(land.state().withOrderReadyAt(bob.getUUID(), "repairs", System.currentTimeMillis()), null);
            host.tick(12);
            assertTrue(link.client().click("Доставить припасы"));
            host.tick(2);
            // 12 - 12 = 0 copper, 4 - 4 = 0 iron and 2 + 2 = 4 emeralds.
            assertEquals(List.of(0, 0, 4), counts(bob));
        }
    }

    // Copper and iron ingots and emeralds in the player's inventory.
    private static List<Integer> counts(ServerPlayer player) {
        return List.of(ResearchService.available(player, "copper_ingot"), ResearchService.available(player, "iron_ingot"),
                ResearchService.available(player, "emerald"));
    }
}
