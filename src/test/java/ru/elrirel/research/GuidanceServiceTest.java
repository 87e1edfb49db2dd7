/*
 * Checks that a guidance goal chosen at the terminal is stored for the player and steers the
 * journal. A terminal block is placed beside a settled player and used, and the test then reads
 * the open server menu. The client sends the HIDDEN goal as an inventory button click on that
 * menu's id. After that the server-side preference, the menu's own goal and the client's synced
 * journal state are all checked.
 */
package ru.elrirel.research;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.client.research.ClientJournal;
import ru.elrirel.terminal.TerminalBlocks;
import ru.elrirel.terminal.TerminalMenu;

/**
 * A single scenario covers the whole goal round trip from the terminal click to the client
 * journal.
 */
class GuidanceServiceTest {
    // The client's map cache keeps writing under the folder after the server stops, so it is not deleted.
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void goalChosenAtTheTerminalIsStoredAndPicksTheFirstJournalLine() {
        try (TestServer host = new TestServer(folder)) {
            Connection bob = Workshop.settle(host, "Bob");
            ServerPlayer player = bob.player();
            BlockPos terminal = player.blockPosition().offset(2, 0, 0);
            player.level().setBlock(terminal, TerminalBlocks.TERMINAL.defaultBlockState(), 3);
            // The terminal is used empty-handed on its top face, just as a player's right click
            // would.
            new ServerPlayerGameMode(player).useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(terminal), Direction.UP, terminal, false));
            TerminalMenu menu = assertInstanceOf(TerminalMenu.class, player.containerMenu);
            Minecraft client = bob.client();
            // One tick lets the client receive the opened menu before a button is clicked on its
            // container id.
            host.tick(1);

            // The button id comes from the goal itself, so it goes the same way a click on the
            // terminal screen would.
            client.runAs(() -> client.gameMode.handleInventoryButtonClick(menu.containerId, GuidanceGoal.HIDDEN.action()));
            host.tick(2);
            assertEquals(GuidanceGoal.HIDDEN, GuidanceService.preference(player));
            assertEquals(GuidanceGoal.HIDDEN, menu.guidanceGoal());

            // Twenty more ticks give the journal snapshot time to reach the client before its
            // ready and hidden flags are read.
            host.tick(20);
            assertTrue(ClientJournal.state().ready());
            assertTrue(ClientJournal.state().hidden());
            // With hints hidden the journal still tracks the INTRO line.
            assertEquals(QuestJournal.Line.INTRO, JournalService.line(player.entityTags()));
        }
    }
}
