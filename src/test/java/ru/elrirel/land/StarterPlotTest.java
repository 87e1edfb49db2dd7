/*
 * Follows a new player from registration to their starter plot. The plot is checked to be theirs,
 * in a forest or taiga biome, with a mine holding a set amount of coal and a respawn point at the
 * player's arrival block. It then checks that a player who died, left and came back gets a death
 * screen whose respawn returns them to that plot. A respawn point moved to open air 40 blocks up
 * still brings the player back to the same plot.
 */
package ru.elrirel.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;

class StarterPlotTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    /** Starter plots wait for railway stations unless the world's railway setting is off. */
    static TestServer withoutRailway(Path folder) throws IOException {
        // The settings file is written before the server starts so that it is read with the
        // railway off.
        Files.createDirectories(folder.resolve("world/elrirel"));
        Files.writeString(folder.resolve("world/elrirel/railway-settings.json"), """
                {"enabled": false, "spacing": 4000, "blocksPerTick": 1024, "recipe": {"cobblestone": {"count": 1, "value": 1}}}""");
        return new TestServer(folder);
    }

    static void register(TestServer host, ServerPlayer player) {
        // The password is given twice.
        host.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "register 12345678 12345678");
    }

    @Test
    void newPlayerIsDeliveredToAPreparedForestPlotWithMineAndRespawnsThereAfterRejoiningDeadAndWithoutSpawnBlock() throws IOException {
        try (TestServer host = withoutRailway(folder)) {
            var alice = host.join("Alice");
            host.tick(3);
            register(host, alice.player());
            assertTrue(alice.player().receivedMessages().stream().anyMatch(sent -> sent.text().getString()
                    .equals("Добро пожаловать! Сейчас вы отправитесь на свой первый участок.")));
            // Up to 1000 ticks for delivery to the overworld.
            for (int tick = 0; tick < 1000 && !alice.player().level().dimension().equals(Level.OVERWORLD); tick++) host.tick(1);

            ServerPlayer player = alice.player();
            LandState state = LandService.get(host.server).state();
            LandState.Home home = state.home(player.getUUID());
            assertTrue(home.delivered());
            assertEquals(player.getUUID(), state.claim(home.plot()).owner());
            assertEquals(home.plot(), Plot.containing(player.getBlockX(), player.getBlockZ()));
            ServerLevel level = host.server.overworld();
            // Biome coordinates are quarter blocks: a plot is 8 of them wide, so plot times 8 plus
            // 4 is its centre, and 16 is block height 64.
            var biome = level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(home.plot().x() * 8 + 4, 16,
                    home.plot().z() * 8 + 4, level.getChunkSource().randomState().sampler()); // where LandService samples it
            assertTrue(biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_TAIGA));
            int coal = 0;
            // Counts coal ore in every column of the plot below the player's feet; it must equal
            // StarterMine.COAL_ORE exactly.
            for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) for (int y = level.getMinY(); y < player.getBlockY(); y++)
                if (level.getBlockState(new BlockPos(home.plot().x() * 32 + x, y, home.plot().z() * 32 + z)).is(Blocks.COAL_ORE)) coal++;
            assertEquals(StarterMine.COAL_ORE, coal);
            // The respawn point is set to the block where the player arrived.
            assertEquals(player.blockPosition(), player.getRespawnConfig().respawnData().pos());
            assertTrue(player.receivedMessages().stream().anyMatch(sent -> sent.text().getString()
                    .startsWith("Ваш первый участок: " + home.plot().x() + ", " + home.plot().z() + " (32×32 блока).")));

            // Dead, gone and back: the death screen is there, and its button brings her home.
            player.kill(level);
            alice.leave();
            // The old client is removed so that the join below starts a fresh one.
            host.clients.remove(alice);
            var back = host.join("Alice");
            host.tick(2);
            assertInstanceOf(DeathScreen.class, back.client().gui.screen());
            assertTrue(back.client().click("Возродиться"));
            host.tick(2);
            // Logging in again is needed after the respawn before the player is placed back at
            // home.
            host.server.getCommands().performPrefixedCommand(back.player().createCommandSourceStack(), "login 12345678");
            host.tick(2);
            player = back.player();
            assertTrue(player.isAlive());
            assertEquals(home.plot(), Plot.containing(player.getBlockX(), player.getBlockZ()));

            // The respawn point is moved 40 blocks up into open air and forced, so the respawn
            // below has no spawn block to use.
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(Level.OVERWORLD,
                    player.blockPosition().above(40), 0.0F, 0.0F), true), false);
            player.kill(level);
            // respawn returns a new player object, which is why the position is read from
            // respawned.
            ServerPlayer respawned = host.server.getPlayerList().respawn(player, false);
            assertEquals(home.plot(), Plot.containing(respawned.getBlockX(), respawned.getBlockZ()));
        }
    }
}
