/*
 * Checks the client surface map end to end after a player settles and the game runs for a while.
 * The chunks around the player are sampled into opaque colour tiles and drawn as atlas sprites on
 * the minimap. One key press hides them and another opens a world map screen that shows them
 * again. The tiles are also written to a per-server, per-world and per-player store on disk, and
 * the test reads them back to compare.
 */
package ru.elrirel.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.client.ClientTerritories;
import ru.elrirel.client.map.SurfaceMap;
import ru.elrirel.client.research.ClientJournal;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;

class SurfaceMapTest {
    @TempDir(cleanup = CleanupMode.NEVER) // the clients' map cache may still be writing into it
    Path folder;

    @Test
    void terrainSeenIsSampledIntoTilesOnDiskAndDrawnOnTheMinimapAndTheWorldMap() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Connection link = host.join("Bob");
            ServerPlayer bob = Settler.settle(host, link, new Plot(0, 0));
            Minecraft client = link.client();
            // 150 ticks give the client time to receive and sample the chunks around the new home.
            host.tick(150);
            // An arithmetic shift by 4 turns a block coordinate into its chunk coordinate,
            // rounding down: block 37 gives chunk 2 and block -5 gives chunk -1.
            int chunkX = bob.getBlockX() >> 4, chunkZ = bob.getBlockZ() >> 4;
            // A chunk two away on both axes must be mapped too, so sampling covers more than the
            // chunk the player stands in.
            assertTrue(SurfaceMap.INSTANCE.mapped(chunkX, chunkZ) && SurfaceMap.INSTANCE.mapped(chunkX + 2, chunkZ - 2));
            // The unsigned shift isolates the alpha byte, so 0xFF means pixel (5, 5) of each tile
            // is fully opaque.
            assertTrue(SurfaceMap.INSTANCE.tiles().stream().allMatch(tile -> tile.color(5, 5) >>> 24 == 0xFF));
            assertTrue(atlas(client.drawFrame()));
            client.pressKey(InputConstants.KEY_J);
            host.tick(1);
            // After J the frame holds no visible atlas sprite, so that key hides the minimap.
            assertFalse(atlas(client.drawFrame()));
            client.pressKey(InputConstants.KEY_M);
            host.tick(2);
            // M opens the world map screen, which draws the same atlas textures.
            assertTrue(atlas(client.drawScreen()));
            // One line on the world map screen must start with the current journal target's name
            // followed by " · ".
            assertTrue(client.screenLines().stream().anyMatch(line -> line.startsWith(ClientJournal.target().name() + " · ")));

            // The tiles go to disk in the background, at the game's pace; the store reads them back
            SurfaceTileStore disk = new SurfaceTileStore(client.gameDirectory.toPath().resolve("elrirel-map"),
                    client.getCurrentServer().ip + "\nworld=" + ClientTerritories.world, bob.getUUID());
            // The store is keyed by server address, world and player UUID. The loop polls up to
            // 300 ticks with a 50 ms sleep each, about 15 seconds, and stops as soon as the tile
            // appears.
            for (int tick = 0; tick < 300 && disk.load(chunkX, chunkZ).isEmpty(); tick++) {
                host.tick(1);
                Thread.sleep(50);
            }
            SurfaceTile own = SurfaceMap.INSTANCE.tiles().stream().filter(tile -> tile.x() == chunkX && tile.z() == chunkZ).findFirst().orElseThrow();
            // The tile read from disk must hold exactly the colours of the tile in memory.
            assertArrayEquals(own.colors(), disk.load(chunkX, chunkZ).orElseThrow().colors());
        }
    }

    /**
     * Returns true when any visible sprite in the frame uses a texture under "surface_atlas/".
     */
    private static boolean atlas(GuiGraphicsExtractor frame) {
        return frame.drawn().stream().anyMatch(drawn -> drawn instanceof GuiGraphicsExtractor.Sprite sprite
                && sprite.visible() && sprite.texture().getPath().startsWith("surface_atlas/"));
    }
}
