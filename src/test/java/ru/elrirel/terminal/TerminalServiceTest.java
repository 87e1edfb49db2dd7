/*
 * Checks that the terminal opens only for a player standing on their own plot. Two players are
 * settled on plots 20 blocks apart, and a terminal is placed beside the owner. The owner's use
 * opens the terminal screen with its sections, and the expeditions page shows one available and
 * one locked expedition. The guest is then moved next to the same terminal, and their use yields
 * only a refusal message and no screen.
 */
package ru.elrirel.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.client.terminal.TerminalScreen;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;

class TerminalServiceTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void terminalOpensOnOwnLandOnly() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            // Alice gets the plot at (40, 40) and Bob the one at (60, 40).
            Connection alice = host.join("Alice"), bob = host.join("Bob");
            ServerPlayer owner = Settler.settle(host, alice, new Plot(40, 40));
            ServerPlayer guest = Settler.settle(host, bob, new Plot(60, 40));
            BlockPos terminal = owner.blockPosition().east();
            owner.level().setBlock(terminal, TerminalBlocks.TERMINAL.defaultBlockState(), 3);

            Settler.use(owner, terminal);
            host.tick(2);
            assertInstanceOf(TerminalScreen.class, alice.client().gui.screen());
            // The main page lists the sections and a coin balance of zero for a new player.
            assertTrue(alice.client().screenLines().containsAll(List.of("Экспедиции", "Поручения", "Земля", "Друзья", "Облик", "Монеты: 0")));
            assertTrue(alice.client().click("Экспедиции"));
            assertTrue(alice.client().screenLines().containsAll(List.of("Сигнальная башня", "Доступно", "Забытый лагерь", "Пока недоступно")));

            // The guest is placed one block east of the terminal at block centre, inside the
            // owner's plot.
            guest.snapTo(terminal.getX() + 1.5, terminal.getY(), terminal.getZ() + 0.5, 0, 0);
            Settler.use(guest, terminal);
            host.tick(2);
            // The guest gets exactly one message, and no screen opens on their client.
            assertEquals(List.of("Терминал работает только на вашем участке."), Settler.messages(guest));
            assertNull(bob.client().gui.screen());
            }
    }
}
