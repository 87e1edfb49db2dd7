/*
 * Builds one network at spacing 512 with a two-item recipe, then joins and settles a player. The
 * first test walks the player up to cell -1:0 to reveal ruins and then into them to start
 * restoration. The second opens a station terminal at active station 1:0 to read the map, a route
 * and the treasury. It then donates cobblestone and glass at the ruins of 1:-1 until that station
 * moves to building. Both tests share the server, the player and the client connection, and the
 * helpers move the player and drive the client screen.
 */
package ru.elrirel.railway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.client.railway.StationScreen;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;

/** One built network (spacing 512) for both: ruins found by walking up to them, and the station terminal. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StationTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path folder;
    TestServer host;
    RailwayService railway;
    Connection bob;
    ServerPlayer player;

    @BeforeAll
    void buildNetwork() throws Exception {
        Files.createDirectories(folder.resolve("world/elrirel"));
        Files.writeString(folder.resolve("world/elrirel/railway-settings.json"), """
                {"enabled": true, "spacing": 512, "blocksPerTick": 8192,
                 "recipe": {"cobblestone": {"count": 32, "value": 1}, "glass": {"count": 8, "value": 2}}}""");
        host = new TestServer(folder);
        railway = RailwayService.get(host.server);
        bob = host.join("Bob");
        // The tick < 20 condition forces at least one 100-tick step even if construction already
        // reports ready. The cap is 4000 ticks.
        for (int tick = 0; tick < 4000 && (tick < 20 || !railway.constructionReady()); tick += 100) host.tick(100);
        player = Settler.settle(host, bob, new Plot(-8, 8));
    }

    @AfterAll
    void stop() throws Exception {
        host.close();
    }

    @Test
    void walkingUpToAHexCentreFindsRuinsAndStartsTheirRestoration() {
        RailwayState.Station ruin = approach("-1:0");
        assertEquals(RailwayState.Stage.RUINS, ruin.stage());
        assertTrue(ruin.structureReady());
        // Clearing earlier messages leaves only the discovery notice for the exact list
        // comparison.
        player.clearReceivedMessages();
        RailwayState.Station found = enter(ruin);
        assertEquals(List.of("Вы открыли " + ruin.name() + ". Восстановление и первый путь оплачиваются общими взносами в терминале."),
                Settler.messages(player));
        assertEquals(RailwayState.Stage.RESTORING, found.stage());
        // The explorer recorded is the joined player's name, and discovery also adds a link from
        // -1:0 to 0:0.
        assertEquals("Bob", found.explorerName());
        assertTrue(railway.state().links().containsKey("-1:0/0:0"));
    }

    @Test
    void terminalShowsTheNetworkAndTakesDonationsUntilTheStationIsComplete() {
        // At an active station: the map lists the stations, a chosen one gets its route with a change.
        List<String> lines = open(railway.state().stations().get("1:0"));
        assertTrue(lines.containsAll(List.of("Центральная", "Рассветная", "Полуденная", "Выберите станцию на карте.")), lines.toString());
        // Choosing a station on the map needs three ticks before the route appears in the screen
        // lines.
        assertTrue(bob.client().click("Полуденная"));
        host.tick(3);
        assertTrue(lines().contains("Маршрут: Рассветная → Центральная → Полуденная"), lines().toString());
        assertTrue(lines("Маршрут").containsAll(List.of("1. Рассветная → Центральная", "Пересадка на следующей остановке.",
                "2. Центральная → Полуденная", "На остановке выйдите: вы прибыли.")), lines().toString());
        // The treasury tab of the active station shows zero coins.
        assertTrue(lines("Казна").contains("0 монет"));

        // At restored ruins: donations leave the extra in the inventory, credit the donor, and complete the recipe.
        RailwayState.Station station = enter(approach("1:-1"));
        // Waits up to 20 × 20 ticks for the restored ruins' structure to be ready before opening
        // its terminal.
        for (int i = 0; i < 20 && !railway.state().stations().get("1:-1").structureReady(); i++) host.tick(20);
        open(railway.state().stations().get("1:-1"));
        assertTrue(lines("Восстановление").stream().anyMatch(line -> line.endsWith(": 0 / 32  ·  ценность 1")), lines().toString());
        // Of 40 cobblestone only the 32 the recipe asks for are taken, leaving 8.
        player.getInventory().add(new ItemStack(item("cobblestone"), 40));
        assertTrue(bob.client().click("Внести нужные ресурсы из инвентаря"));
        host.tick(3);
        assertTrue(lines().containsAll(List.of("Взнос принят. Лишние и особые предметы остались в инвентаре.",
                "Вклад: 66.7%. Основатель: > 20%.")), lines().toString());
        assertEquals(8, count("cobblestone"));
        assertTrue(lines("Основатели").contains("Bob  ·  66.7%"), lines().toString());
        player.getInventory().add(new ItemStack(item("glass"), 8));
        // Switches back to the restoration tab before donating again. This click is not asserted.
        bob.client().click("Восстановление");
        assertTrue(bob.client().click("Внести нужные ресурсы из инвентаря"));
        host.tick(3);
        station = railway.state().stations().get(station.cell().id());
        assertEquals(RailwayState.Stage.BUILDING, station.stage());
        // 32 × 1 + 8 × 2 = 48 from both donations, and the glass is all taken.
        assertEquals(48L, station.restoration().founders().get(player.getUUID()).value());
        assertEquals(0, count("glass"));
    }

    /** The player comes within 128 blocks of the cell's centre and waits for its ruins to be built. */
    private RailwayState.Station approach(String id) {
        HexCell cell = HexCell.parse(id);
        // Places the player 60 blocks east of the cell's centre at y 80, then waits up to 40 × 20
        // ticks for the station to exist and its structure to be ready. The station is returned
        // even if it never became ready.
        player.snapTo(cell.x(512) + 60, 80, cell.z(512), 0, 0);
        for (int i = 0; i < 40 && (railway.state().stations().get(id) == null
                || !railway.state().stations().get(id).structureReady()); i++) host.tick(20);
        return railway.state().stations().get(id);
    }

    /** The player steps into the ruins, on their level. */
    private RailwayState.Station enter(RailwayState.Station ruin) {
        // 12 blocks east of the centre and one block above the station's y, then 40 ticks for the
        // entry to register.
        player.snapTo(ruin.cell().x(512) + 12, ruin.y() + 1, ruin.cell().z(512), 0, 0);
        host.tick(40);
        return railway.state().stations().get(ruin.cell().id());
    }

    private List<String> open(RailwayState.Station station) {
        // Stands the player at the centre of the block east of the terminal, uses the terminal,
        // and requires a StationScreen to be open after three ticks.
        BlockPos terminal = StationStructure.terminal(station, 512);
        player.snapTo(terminal.getX() + 1.5, terminal.getY(), terminal.getZ() + 0.5, 0, 0);
        Settler.use(player, terminal);
        host.tick(3);
        assertInstanceOf(StationScreen.class, bob.client().gui.screen());
        return lines();
    }

    private List<String> lines(String tab) {
        // Fails the test if the client finds no tab with that label.
        assertTrue(bob.client().click(tab));
        host.tick(2);
        return lines();
    }

    private List<String> lines() {
        return bob.client().screenLines();
    }

    private int count(String name) {
        int count = 0;
        // Counts the given item over slots 0 to 35 of the player's inventory.
        for (int slot = 0; slot < 36; slot++)
            if (player.getInventory().getItem(slot).is(item(name))) count += player.getInventory().getItem(slot).getCount();
        return count;
    }

    private static Item item(String name) {
        // Looks the item up by name in the default minecraft namespace.
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(name));
    }
}
