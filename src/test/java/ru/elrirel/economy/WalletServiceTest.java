/*
 * Runs a real test server where Bob settles on plot (5, 5), gets a terminal block beside him, and
 * already has a completed signal-tower expedition in the land state. Opening the terminal must
 * show the coins for that expedition, and repeated openings must credit them to the wallet just
 * once.
 */
package ru.elrirel.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;
import ru.elrirel.terminal.TerminalBlocks;

class WalletServiceTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void completedExpeditionPaysItsCoinsOnceAndTheTerminalShowsThem() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Connection link = host.join("Bob");
            ServerPlayer bob = Settler.settle(host, link, new Plot(5, 5));
            BlockPos terminal = bob.blockPosition().east();
            // Flag 3 updates neighbours and sends the change to clients, so Bob's client sees the
            // terminal block.
            bob.level().setBlock(terminal, TerminalBlocks.TERMINAL.defaultBlockState(), 3);
            // A signal tower already lit, as the tower's console leaves it.
            LandService land = LandService.get(host.server);
            land.commit(land.state().withExpedition(bob.getUUID(),
                    new LandState.Expedition(new Plot(12, 5), 400, 70, 176, true)), null);

            // Two visits catch double payment: if each opening paid, the second screen and the
            // final balance would read 200 instead of 100.
            for (int visit = 0; visit < 2; visit++) {
                Settler.use(bob, terminal);
                host.tick(2);
                assertTrue(link.client().screenLines().contains("Монеты: 100"), link.client().screenLines().toString());
                // Closing the screen and ticking before the next pass makes the second use open
                // the terminal anew, so its lines are sent again rather than left over.
                bob.closeContainer();
                host.tick(2);
            }
            assertEquals(100, WalletService.get(host.server).balance(bob.getUUID()));
        }
    }
}
