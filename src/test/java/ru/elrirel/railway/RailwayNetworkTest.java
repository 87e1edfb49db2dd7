/*
 * Starts a world with the network enabled at spacing 512 and checks the first layout: three
 * stations, two links, and every station still building. Once construction is ready, it checks
 * that the stations are active with terminals placed, and that the 0:0 to 1:0 line has network
 * rail and reads as open. It then damages the line twice. Ballast removed under the rail is put
 * back within 100 ticks. Planks placed on the rail are left in place and mark the line as not
 * operational.
 */
package ru.elrirel.railway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;

class RailwayNetworkTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void threeStationsArePlacedBuiltLinkedAndTheTrackIsRepaired() throws IOException {
        Files.createDirectories(folder.resolve("world/elrirel"));
        Files.writeString(folder.resolve("world/elrirel/railway-settings.json"), """
                {"enabled": true, "spacing": 512, "blocksPerTick": 8192, "recipe": {"cobblestone": {"count": 4, "value": 1}}}""");
        try (TestServer host = new TestServer(folder)) {
            ServerLevel level = host.server.overworld();
            RailwayService railway = RailwayService.get(host.server);
            host.tick(10);
            RailwayState network = railway.state();
            // After ten ticks the plan holds cell 0:0 and its neighbours 1:0 and 0:1, joined by
            // two links that both start at 0:0.
            assertEquals(Set.of("0:0", "1:0", "0:1"), network.stations().keySet());
            assertEquals(Set.of("0:0/1:0", "0:0/0:1"), network.links().keySet());
            assertTrue(network.stations().values().stream().allMatch(s -> s.stage() == RailwayState.Stage.BUILDING));
            // Only asserts that some forest or taiga biome lies near the origin in this generated
            // world.
            assertTrue(woodsNear(level, 0, 0));

            // Polls in 100-tick steps up to 4000 ticks; later assertions fail if construction is
            // not ready by then.
            for (int tick = 0; tick < 4000 && !railway.constructionReady(); tick += 100) host.tick(100);
            network = railway.state();
            assertEquals(3, network.active().size());
            assertTrue(network.links().values().stream().allMatch(RailwayState.Link::built));
            for (RailwayState.Station station : network.stations().values())
                assertTrue(level.getBlockState(StationStructure.terminal(station, 512)).is(Railway.STATION_TERMINAL));
            RailPath path = new RailPath(network.links().get("0:0/1:0").points());
            // 20 * 8.0 = 160 blocks along the line from its start. containing then floors that
            // point to the rail's block.
            RailwayState.Point middle = path.position(20 * 8.0);
            BlockPos rail = BlockPos.containing(middle.x(), middle.y(), middle.z());
            assertTrue(level.getBlockState(rail).is(Railway.NETWORK_RAIL));
            assertEquals("Открыт", railway.lineStatus("0:0/1:0"));

            // A broken bed under the rail is found and put back.
            BlockPos bed = IntStream.rangeClosed(-2, 2).mapToObj(dz -> rail.offset(0, -1, dz))
                    .filter(pos -> level.getBlockState(pos).is(Railway.BALLAST)).findFirst().orElseThrow();
            level.setBlockAndUpdate(bed, Blocks.AIR.defaultBlockState());
            // Gives the repair 100 ticks to put the ballast back.
            host.tick(100);
            assertTrue(level.getBlockState(bed).is(Railway.BALLAST));
            assertTrue(railway.operational("0:0/1:0"));

            // A block someone put on the track is left alone; the line is reported blocked.
            BlockPos foreign = rail.above();
            level.setBlockAndUpdate(foreign, Blocks.OAK_PLANKS.defaultBlockState());
            host.tick(100);
            assertTrue(level.getBlockState(foreign).is(Blocks.OAK_PLANKS));
            assertTrue(railway.lineStatus("0:0/1:0").startsWith("Посторонний блок"), railway.lineStatus("0:0/1:0"));
            assertFalse(railway.operational("0:0/1:0"));
        }
    }

    /**
     * Samples the biome at y 64 on a 64-block grid from -960 to 960 along each axis around (x, z),
     * which is 31 by 31 = 961 points. It returns true at the first forest or taiga, and false only
     * after every point has been checked.
     */
    private static boolean woodsNear(ServerLevel level, int x, int z) {
        for (int dx = -960; dx <= 960; dx += 64)
            for (int dz = -960; dz <= 960; dz += 64) {
                var biome = level.getBiome(new BlockPos(x + dx, 64, z + dz));
                if (biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_TAIGA)) return true;
            }
        return false;
    }
}
