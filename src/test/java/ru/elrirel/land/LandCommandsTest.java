/*
 * Checks the chat commands for land. The /land and /territory commands with no argument only point
 * the player to the terminal. Their refund subcommand returns a stored deposit to the inventory as
 * far as room allows, keeping the rest on record until a later refund empties it.
 */
package ru.elrirel.land;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;

class LandCommandsTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void landAndTerritoryHintAndRefundReturnsTheDeposit() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer player = Settler.settle(host, host.join("Alice"), new Plot(40, 40));
            LandService land = LandService.get(host.server);
            // The deposit is committed straight to the land state: 70 oak logs held for Alice.
            land.commit(land.state().withItems(player.getUUID(), Map.of("oak_log", 70)), null);
            // Only slot 0 of the 36 main slots is free and the rest hold full stacks of dirt, so
            // exactly one stack of 64 logs fits.
            for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, slot == 0 ? ItemStack.EMPTY : new ItemStack(Items.DIRT, 64));

            run(host, player, "/land");
            run(host, player, "/territory");
            // With room for 64 of the 70 logs, the refund stops with the "inventory full" reply
            // and keeps the other 6 on record.
            run(host, player, "/land refund");
            String hint = "Покупка земли доступна в терминале на вашем участке.";
            assertEquals(List.of(hint, hint, "Инвентарь заполнен. Остаток сохранён; освободите место и повторите возврат в терминале."),
                    Settler.messages(player));
            assertEquals(Map.of("oak_log", 6), land.state().items(player.getUUID()));

            // Emptying slot 1 gives the remaining 6 logs somewhere to go.
            player.getInventory().setItem(1, ItemStack.EMPTY);
            run(host, player, "/territory refund");
            assertEquals("Взнос возвращён в инвентарь.", Settler.messages(player).getLast());
            assertEquals(Map.of(), land.state().items(player.getUUID()));
            // Slot 0 keeps the 64 logs from the first refund and slot 1 receives the 6 from the
            // second.
            assertEquals(List.of(64, 6), List.of(player.getInventory().getItem(0).getCount(), player.getInventory().getItem(1).getCount()));
            assertEquals(Items.OAK_LOG, player.getInventory().getItem(1).getItem());
            }
    }

    /**
     * Runs a command as the player; both forms, with and without a leading slash, are used in
     * these tests.
     */
    private static void run(TestServer host, ServerPlayer player, String command) {
        host.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }
}
