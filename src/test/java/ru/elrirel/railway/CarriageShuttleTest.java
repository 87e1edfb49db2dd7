/*
 * Spawns a shuttle carriage with the railway spawn command on track laid by hand, while the
 * settings file keeps the network disabled, and then drives the server tick by tick to check the
 * carriage's timetable and how it handles an obstacle. The settings file has to be written before
 * the TestServer starts, because the server reads it from the world folder. A spawn whose
 * endpoints lie off the laid track is refused, and a spawn along it succeeds. The carriage it
 * creates is then followed through its wait at the station, its departure, a halt at a stone and
 * its restart.
 */
package ru.elrirel.railway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;

class CarriageShuttleTest {
    /**
     * With cleanup set to NEVER, JUnit leaves the temporary world folder on disk after the test.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void spawnedShuttleWaitsAtTheStopRunsAndHaltsAtAnObstacle() throws IOException {
        // The network itself stays off here: only the shuttle command is tried.
        Files.createDirectories(folder.resolve("world/elrirel"));
        Files.writeString(folder.resolve("world/elrirel/railway-settings.json"), """
                {"enabled": false, "spacing": 512, "blocksPerTick": 1024, "recipe": {"cobblestone": {"count": 4, "value": 1}}}""");
        try (TestServer host = new TestServer(folder)) {
            ServerLevel level = host.server.overworld();
            // Lays track at x 1000, y 200 from z -6 to 47 along the Z axis. This covers the second
            // spawn (z 0 to 40) with a few blocks to spare, but none of the first (z 100 to 140).
            for (int z = -6; z <= 47; z++)
                level.setBlockAndUpdate(new BlockPos(1000, 200, z), Railway.TRACK.defaultBlockState().setValue(RailwayTrackBlock.AXIS, Direction.Axis.Z));
            // Chunk x is 1000 >> 4 = 62. A ticket of radius 4 around chunk (62, 0) keeps chunks z
            // -4 to 4 loaded, which is blocks -64 to 79, so the whole laid track stays loaded.
            level.getChunkSource().addTicketWithRadius(Railway.TICKET, new ChunkPos(1000 >> 4, 0), 4);

            // The requested stretch from z 100 to 140 has no track under it, so the command only
            // replies with the refusal and spawns nothing.
            assertEquals(List.of("Под вагоном нужен свободный прямой путь."), run(host, "railway spawn 1000 200 100 1000 200 140"));
            assertEquals(List.of("Вагон создан. Отправление через 10 секунд."), run(host, "railway spawn 1000 200 0 1000 200 40"));
            // getFirst assumes that the successful spawn put at least one carriage inside this box
            // around the track.
            CarriageEntity carriage = level.getEntitiesOfClass(CarriageEntity.class, new AABB(990, 190, -10, 1010, 210, 50)).getFirst();

            // 150 ticks is 7.5 seconds at 20 ticks per second, which is still inside the announced
            // 10-second wait. The next 100 ticks bring the total to 12.5 seconds, past departure.
            host.tick(150);
            assertTrue(carriage.atStation());
            assertEquals(0.0, carriage.routeDistance());
            host.tick(100);
            assertFalse(carriage.atStation());
            double moving = carriage.routeDistance();
            assertTrue(moving > 0.0);

            // A block on the track ahead halts the carriage; once it is gone the run goes on.
            BlockPos obstacle = new BlockPos(1000, 201, (int) carriage.getZ() + 8);
            level.setBlockAndUpdate(obstacle, Blocks.STONE.defaultBlockState());
            // 60 ticks let the carriage reach the stone and stop. The further 20 ticks with an
            // unchanged route distance show that it is standing, not just slowing down.
            host.tick(60);
            double halted = carriage.routeDistance();
            host.tick(20);
            assertEquals(halted, carriage.routeDistance());
            assertEquals(0.0, carriage.speed());
            level.setBlockAndUpdate(obstacle, Blocks.AIR.defaultBlockState());
            host.tick(20);
            assertTrue(carriage.routeDistance() > halted);
        }
    }

    /**
     * Each chat reply the command sends is turned into a plain string and collected in order by
     * the output lambda, so callers can compare the replies as a list. The source acts at
     * permission level 4 from the origin of the overworld.
     */
    private static List<String> run(TestServer host, String command) {
        List<String> replies = new ArrayList<>();
        host.server.getCommands().performPrefixedCommand(new CommandSourceStack(message -> replies.add(message.getString()),
                Vec3.ZERO, host.server.overworld(), 4, "Console", Component.literal("Console"), host.server, null), command);
        return replies;
    }
}
