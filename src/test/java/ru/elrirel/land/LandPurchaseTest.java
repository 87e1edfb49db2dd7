/*
 * Walks the whole purchase of a plot through the terminal's map on a live client. The player
 * stands by a terminal with materials and opens the land map. Clicking their own plot, then an
 * unexplored one, gives the two refusals in order. The plot to the east opens the land screen with
 * its price; depositing and buying it extends the player's region. A deposit toward the plot to
 * the south is then handed back through the same screen.
 */
package ru.elrirel.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.client.land.LandScreen;
import ru.elrirel.client.map.WorldMapScreen;
import ru.elrirel.terminal.TerminalBlocks;

class LandPurchaseTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void plotChosenOnTheTerminalMapIsBoughtForTheDeposit() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Connection link = host.join("Alice");
            ServerPlayer player = Settler.settle(host, link, new Plot(40, 40));
            Minecraft client = link.client();
            LandService land = LandService.get(host.server);
            // The only claim so far is the plot Settler gave the player.
            LandState.Claim first = land.state().claims().getFirst();
            // In the east half of the plot, so the plots east and south are explored around the player.
            int x = first.plot().x() * 32 + 24, z = first.plot().z() * 32 + 16;
            player.snapTo(x + 0.5, player.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5, 0, 0);
            // The terminal goes one block north of the player and is placed with flag 3, so
            // clients are told of the change.
            BlockPos terminal = player.blockPosition().north();
            player.level().setBlock(terminal, TerminalBlocks.TERMINAL.defaultBlockState(), 3);
            // 64 logs, 128 cobblestone and 32 copper ingots, more than the 39, 77 and 20 the east
            // plot asks for.
            player.getInventory().setItem(0, new ItemStack(Items.OAK_LOG, 64));
            player.getInventory().setItem(1, new ItemStack(Items.COBBLESTONE, 64));
            player.getInventory().setItem(2, new ItemStack(Items.COBBLESTONE, 64));
            player.getInventory().setItem(3, new ItemStack(Items.COPPER_INGOT, 32));
            // Forty ticks let the surrounding area be explored for the map before it is opened.
            host.tick(40);

            Settler.use(player, terminal);
            host.tick(2);
            assertTrue(client.click("Земля"));
            assertInstanceOf(WorldMapScreen.class, client.gui.screen());
            // The map is centred on the player, one block to a pixel: own plot, one far west, the one east.
            client.clickAt(320, 180);
            // One hundred pixels is one hundred blocks west, beyond the explored area.
            client.clickAt(320 - 100, 180);
            host.tick(3);
            List<String> chat = client.gui.hud.getChat().getMessages().stream().map(m -> m.getString()).toList();
            // The last two chat lines must be the two refusals, in the order of the clicks.
            assertEquals(List.of("Участок уже занят.", "Участок ещё не разведан на карте."), chat.subList(chat.size() - 2, chat.size()));
            // The player stands 24 blocks into the plot, so 24 pixels east reaches block 48, which
            // is 16 blocks into the next plot.
            client.clickAt(320 + 24, 180);
            host.tick(3);
            assertInstanceOf(LandScreen.class, client.gui.screen());
            Plot east = new Plot(first.plot().x() + 1, first.plot().z());
            // Each "0 / n" pairs what has been deposited with what is needed: 39 logs, 77
            // cobblestone and 20 copper ingots.
            assertTrue(client.screenLines().containsAll(List.of("Участок " + east.x() + ", " + east.z(), "0 / 39", "0 / 77", "0 / 20")));

            assertTrue(client.click("Внести"));
            host.tick(3);
            // Only the amounts needed are taken, leaving 25 logs, 51 cobblestone and 12 copper in
            // the inventory.
            assertEquals(Map.of("oak_log", 39, "cobblestone", 77, "copper_ingot", 20), land.state().items(player.getUUID()));
            // The pause is real time, not ticks, because the screen's wait is measured on the
            // clock.
            Thread.sleep(700); // the screen waits a moment after each reply
            host.tick(10);
            assertTrue(client.click("Купить участок"));
            host.tick(3);
            // The new claim joins the region of the first plot, which is why the message reports a
            // region size of 2.
            assertEquals(new LandState.Claim(east, player.getUUID(), first.region()), land.state().claim(east));
            assertEquals("Участок куплен. Размер региона: 2/64. Остаток взноса можно вернуть через терминал.",
                    Settler.messages(player).getLast());
            // A successful purchase closes the screen.
            assertNull(client.gui.screen());

            // A deposit towards the plot south is given back.
            Settler.use(player, terminal);
            host.tick(2);
            client.click("Земля");
            // Eight pixels west puts x at block 16, still inside the own plot's column; 32 pixels
            // south puts z 48 blocks in, 16 blocks into the plot to the south.
            client.clickAt(320 - 8, 180 + 32);
            host.tick(3);
            assertTrue(client.click("Внести"));
            host.tick(3);
            // Depositing takes the whole remainder of all three materials.
            assertEquals(0, count(player, Items.OAK_LOG) + count(player, Items.COBBLESTONE) + count(player, Items.COPPER_INGOT));
            Thread.sleep(700);
            host.tick(10);
            assertTrue(client.click("Вернуть взнос"));
            host.tick(3);
            // The refund returns exactly what was deposited: 25, 51 and 12.
            assertEquals(List.of(25, 51, 12), List.of(count(player, Items.OAK_LOG), count(player, Items.COBBLESTONE), count(player, Items.COPPER_INGOT)));
            assertEquals(Map.of(), land.state().items(player.getUUID()));
            assertTrue(client.screenLines().contains("Взнос возвращён в инвентарь."));
            }
    }

    /**
     * Totals the item over the 36 main inventory slots, across stacks split between slots.
     */
    private static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < 36; slot++)
            if (player.getInventory().getItem(slot).is(item)) count += player.getInventory().getItem(slot).getCount();
        return count;
    }
}
