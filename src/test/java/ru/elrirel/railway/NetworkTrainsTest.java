/*
 * Builds a live network once from a temporary world and waits until construction is ready. Both
 * tests then work on the trains of the line between cells 0:0 and 1:0. The first puts stone on the
 * track ahead of a moving lead car and checks the line status, the halt, and the delay reason
 * shown for the next departure at 1:0, before clearing the stone. The second seats a settled
 * player in a waiting coach, reopens the server on the same folder, and checks that the player is
 * seated again and leaves at the next stop after pressing Shift. The RailPath built from the
 * line's points is shared by both tests and by await.
 */
package ru.elrirel.railway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;

// The network is built once; the obstacle runs first, the passenger's journey then restarts the server.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetworkTrainsTest {
    private static final String LINE = "0:0/1:0";
    /**
     * The folder is static and shared by the whole class. The second test reopens a server on it,
     * so the saved world carries over.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path folder;
    /**
     * The second test replaces host after the restart, so railway() always goes through the
     * current field.
     */
    private TestServer host;
    private RailPath path;

    @BeforeAll
    void buildNetwork() throws IOException {
        Files.createDirectories(folder.resolve("world/elrirel"));
        Files.writeString(folder.resolve("world/elrirel/railway-settings.json"), """
                {"enabled": true, "spacing": 512, "blocksPerTick": 8192, "recipe": {"cobblestone": {"count": 4, "value": 1}}}""");
        host = new TestServer(folder);
        host.tick(10);
        // Polls in 100-tick steps up to 4000 ticks. If construction is still not ready by then,
        // setup carries on and the later assertions fail.
        for (int tick = 0; tick < 4000 && !RailwayService.get(host.server).constructionReady(); tick += 100) host.tick(100);
        path = new RailPath(railway().state().links().get(LINE).points());
    }

    @AfterAll
    void stop() {
        host.close();
    }

    @Test
    @Order(1)
    void aTrainHaltsAtABlockOnItsTrackAndGoesOnOnceItIsCleared() {
        // Picks the lead car (index 0), not running cab-reversed, moving faster than 0.5, and
        // between 80 and 300 blocks along the route.
        CarriageEntity head = await(car -> car.coachIndex() == 0 && !car.reverseCab() && car.speed() > 0.5
                && car.routeDistance() > 80 && car.routeDistance() < 300);
        // The + 32 matches the offset await uses to place cars on the path, and the lead car
        // stands 11 beyond that. For example, at route distance 100 the car is at path position
        // 143 and the stone goes at 172, 29 blocks ahead of it.
        RailwayState.Point ahead = path.position(head.routeDistance() + 32 + 40);
        // containing floors the path point to a block, and above() puts the stone one block over
        // the rail.
        BlockPos block = BlockPos.containing(ahead.x(), ahead.y(), ahead.z()).above();
        host.server.overworld().setBlockAndUpdate(block, Blocks.STONE.defaultBlockState());
        // The line is checked for repair and reported blocked; the train stands, and the board ahead says why.
        for (int tick = 0; tick < 400 && !railway().lineStatus(LINE).startsWith("Посторонний блок"); tick += 10) host.tick(10);
        assertTrue(railway().lineStatus(LINE).startsWith("Посторонний блок"), railway().lineStatus(LINE));
        double halted = head.routeDistance();
        host.tick(20);
        assertEquals(halted, head.routeDistance());
        assertEquals(0.0, head.speed());
        // The next departure from the far end, 1:0, must be marked delayed and carry the same
        // blocked reason as the line status.
        NetworkTrains.Departure departure = railway().trains().nextDeparture("1:0");
        assertTrue(departure.delayed() && departure.reason().startsWith("Посторонний блок"), departure.toString());

        host.server.overworld().setBlockAndUpdate(block, Blocks.AIR.defaultBlockState());
        // Waits in 20-tick steps, up to 1500 ticks, for the lead car to move again after the stone
        // is removed.
        for (int tick = 0; tick < 1500 && head.routeDistance() == halted; tick += 20) host.tick(20);
        assertTrue(head.routeDistance() > halted);
        assertEquals("Открыт", railway().lineStatus(LINE));
    }

    @Test
    @Order(2)
    void aPassengerBoardsAtAStopIsSeatedAgainAfterARestartIsToldOnArrivalAndLeavesWithShift() {
        Connection link = host.join("Bob");
        // Settles the freshly joined player on plot (-10, 10) so that they exist as a settled
        // player before boarding.
        ServerPlayer bob = Settler.settle(host, link, new Plot(-10, 10));
        RailwayState.Station first = railway().state().stations().get("0:0");
        // A second coach (index 1) standing at station with route distance 0, which is the start
        // of the line at 0:0.
        CarriageEntity coach = await(car -> car.coachIndex() == 1 && car.atStation() && car.routeDistance() == 0);
        BlockPos board = StationStructure.departureBoard(first, 512);
        host.tick(100);
        List<String> lines = ((StationBoardBlockEntity) host.server.overworld().getBlockEntity(board)).text().lines();
        assertTrue(lines.get(1).equals("Рассветная") && lines.get(2).startsWith("Путь 1 · Посадка"), lines.toString());

        // Puts the player half a block above the coach and three blocks off along z, then uses the
        // coach with the main hand to board it.
        bob.snapTo(coach.getX(), coach.getY() + 0.5, coach.getZ() + 3, 0, 0);
        bob.interactOn(coach, InteractionHand.MAIN_HAND, bob.position());
        assertSame(coach, bob.getVehicle());
        assertTrue(Settler.messages(bob).contains("Поезд до «Рассветная». Обратный рейс выполняется тем же составом."));
        host.tick(300);
        // After 300 ticks the coach has left, and the player is still within 4 blocks of it, so
        // they are being carried.
        assertTrue(coach.routeDistance() > 0 && bob.position().distanceTo(coach.position()) < 4);

        // Closes the server and opens a new one on the same folder. The player rejoins under the
        // same name and must log in with the login command before their seat is checked.
        host.close();
        host = new TestServer(folder);
        link = host.join("Bob");
        host.tick(2);
        bob = link.player();
        host.server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), "/login 12345678");
        host.tick(5);
        assertTrue(bob.getVehicle() instanceof CarriageEntity);
        assertTrue(Settler.messages(bob).contains("Вы вернулись на своё место в поезде."));

        // Shift on the way keeps the passenger seated until the next stop, where they are told and get off.
        link.client().holdKey(InputConstants.KEY_LSHIFT, true);
        host.tick(5);
        link.client().holdKey(InputConstants.KEY_LSHIFT, false);
        assertTrue(bob.isPassenger());
        assertTrue(Settler.messages(bob).contains("Вы выйдете на следующей остановке."));
        String arrival = "Остановка: Рассветная. Shift — выйти на платформу. Пересадки указаны в терминале.";
        // Polls in 20-tick steps, up to 4000 ticks, for the arrival message at the next stop.
        for (int tick = 0; tick < 4000 && !Settler.messages(bob).contains(arrival); tick += 20) host.tick(20);
        assertTrue(Settler.messages(bob).contains(arrival));
        // Five ticks after the arrival notice the player has dismounted and stands on the platform
        // of station 1:0.
        host.tick(5);
        assertFalse(bob.isPassenger());
        assertTrue(StationStructure.platform(railway().state().stations().get("1:0"), 512, bob.getBlockX(), bob.getBlockZ()));
    }

    /**
     * Looks up the service on the current host each time, because host changes after the restart.
     */
    private RailwayService railway() {
        return RailwayService.get(host.server);
    }

    // Waits for a carriage of this line's train in the given state.
    private CarriageEntity await(Predicate<CarriageEntity> wanted) {
        for (int tick = 0; tick < 3000; tick += 10) {
            for (CarriageEntity car : railway().trains().carriages()) {
                // Maps the car's route distance to a point on this line's path: plus 32, then plus
                // 11 for the lead car, 0 for the second car and -12 for any later car. A car whose
                // actual position is not within 0.01 of that point is skipped, so only carriages
                // matching this line's geometry are tested against the predicate.
                RailwayState.Point on = path.position(car.routeDistance() + 32 + (car.coachIndex() == 0 ? 11 : car.coachIndex() == 1 ? 0 : -12));
                if (new Vec3(on.x(), on.y(), on.z()).distanceTo(car.position()) < 0.01 && wanted.test(car)) return car;
            }
            host.tick(10);
        }
        // Reached only when no matching car turned up in 3000 ticks of 10-tick polling.
        throw new AssertionError("No such train");
    }
}
