/*
 * Runs a test server with a signed-in client and checks that a frame drawn by the client shows
 * what the server placed: a network rail, a station board, and a carriage with the player in it.
 * Each is drawn through its registered renderer. It also checks that the rider hears the train
 * ambience and sees the journey text. Moving the carriage 20 blocks must keep the ambience playing
 * and give the expected number of wheel clacks.
 */
package ru.elrirel.client.railway;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RecordedSubmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.railway.CarriageEntity;
import ru.elrirel.railway.NetworkRailBlockEntity;
import ru.elrirel.railway.RailPath;
import ru.elrirel.railway.Railway;
import ru.elrirel.railway.RailwayState;
import ru.elrirel.railway.ShuttleMotion;
import ru.elrirel.railway.StationBoardBlock;
import ru.elrirel.railway.StationBoardBlockEntity;

class RailwayRenderersTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void aFrameDrawsTheServersCarriageRailAndBoardAndTheRiderSeesTheJourneyAndHearsTheWheels() throws IOException {
        // The railway settings are written before the server starts, so it reads these values.
        Files.createDirectories(folder.resolve("world/elrirel"));
        Files.writeString(folder.resolve("world/elrirel/railway-settings.json"), """
                {"enabled": false, "spacing": 512, "blocksPerTick": 1024, "recipe": {"cobblestone": {"count": 4, "value": 1}}}""");
        try (TestServer host = new TestServer(folder)) {
            Connection rita = host.join("Rita");
            host.tick(3);
            // Registering by command signs the player in; the loop below then waits up to 1000
            // ticks for the player to be in the overworld.
            host.server.getCommands().performPrefixedCommand(rita.player().createCommandSourceStack(), "register 12345678 12345678");
            for (int tick = 0; tick < 1000 && !rita.player().level().dimension().equals(Level.OVERWORLD); tick++) host.tick(1);
            Minecraft client = rita.client();
            // A rail, a board and a carriage near the player on the server, and the player riding the carriage.
            ServerPlayer player = rita.player();
            Level level = player.level();
            Vec3 eye = player.position();
            // The rail is 3 blocks along +X from the player, and the board is 3 above and 2 along
            // +Z from the rail.
            BlockPos railPos = BlockPos.containing(eye).offset(3, 0, 0), boardPos = railPos.offset(0, 3, 2);
            // Flag 3 updates neighbours and sends the change to clients, which the client's frame
            // needs.
            level.setBlock(railPos, Railway.NETWORK_RAIL.defaultBlockState(), 3);
            ((NetworkRailBlockEntity) level.getBlockEntity(railPos)).add(new NetworkRailBlockEntity.Fragment("0:0/1:0", 0,
                    List.of(new RailwayState.Point(0.5, 0.5, 0.5), new RailwayState.Point(8.5, 0.5, 0.5))));
            level.setBlock(boardPos, Railway.STATION_BOARD.defaultBlockState().setValue(StationBoardBlock.FACING, Direction.NORTH), 3);
            ((StationBoardBlockEntity) level.getBlockEntity(boardPos)).setText(new StationBoardBlockEntity.Text(
                    List.of("Центральная", "Рассветная 12:30"), 3, 1, 0xFFF1DFB0));
            CarriageEntity car = new CarriageEntity(Railway.CARRIAGE, level);
            car.setPos(eye.x, eye.y, eye.z);
            level.addFreshEntity(car);
            car.journey("Центральная → Рассветная, 2 мин");
            player.startRiding(car, true, false);
            // Two ticks are enough for the blocks, the carriage and the riding to reach the
            // client.
            host.tick(2);

            // A frame of the client draws them through the registered renderers.
            client.drawFrame();
            // Drawn submissions are keyed by object id and block position, in the form the lookups
            // below build.
            Map<String, List<RecordedSubmission>> drawn = client.levelDrawn();
            assertTrue(drawn.get("elrirel:network_rail at " + railPos.toShortString()).stream().anyMatch(s -> s.describe().contains("minecraft:iron_block")));
            assertTrue(drawn.get("elrirel:station_board at " + boardPos.toShortString()).stream().anyMatch(s -> s.describe().contains("Рассветная 12:30")));
            assertFalse(drawn.get("elrirel:carriage at " + car.blockPosition().toShortString()).isEmpty());
            // Any sound whose class is nested in TrainAmbience counts as the train's ambience.
            assertTrue(client.getSoundManager().played().stream().anyMatch(sound -> sound.getClass().getEnclosingClass() == TrainAmbience.class));
            assertTrue(client.frameLines().contains("Центральная → Рассветная, 2 мин"), client.frameLines().toString());

            // The rider sits in the client's own copy; as the carriage rolls 20 blocks, the wheels play on and clack twice every four.
            assertTrue(client.player.getVehicle() instanceof CarriageEntity copy && copy != car && copy.level().isClientSide());
            // Each tick sets the pose 0.5 blocks further along +X, so 40 ticks cover 20 blocks.
            for (int tick = 1; tick <= 40; tick++) {
                car.trainPose(new RailPath.Pose(new RailwayState.Point(eye.x + tick * 0.5, eye.y, eye.z), 0, 0),
                        new ShuttleMotion(tick * 0.5, 0.5, 1, 0), false);
                host.tick(1);
            }
            assertTrue(client.getSoundManager().playing().stream().anyMatch(sound -> sound.getClass().getEnclosingClass() == TrainAmbience.class));
            long clacks = client.getSoundManager().played().stream()
                    .filter(sound -> sound.getIdentifier().equals(SoundEvents.POLISHED_DEEPSLATE_STEP.location())).count();
            // 20 ÷ 4 × 2 = 10 is the top of the accepted range; as few as 8 still pass.
            assertTrue(clacks >= 8 && clacks <= 10, clacks + " clacks");
        }
    }
}
