/*
 * Runs market scenarios against a real server whose railway settings are written before it starts,
 * so that nearby stations come up quickly. Each test joins players through join, which registers
 * them and forces the first stations active. It then reaches a station's broker with open and
 * drives the market screen by clicking labels and typing values with act and quote. Results are
 * checked on the screen, in the market, wallet and treasury state, and in files under the world
 * folder. The scenarios cover the broker's guard, listing, repricing and withdrawing, buying
 * across stations, refusals, notices for an offline seller, and prices from trade history.
 */
package ru.elrirel.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.client.market.MarketScreen;
import ru.elrirel.economy.WalletService;
import ru.elrirel.railway.RailwayService;
import ru.elrirel.railway.RailwayState;

class MarketTest {
    @TempDir(cleanup = CleanupMode.NEVER) // the client map cache may still be writing when a test ends
    Path folder;

    @Test
    void brokerStandsAtAnActiveStationUnhurtAndUnmoved() throws IOException {
        try (TestServer host = start()) {
            // One active station is enough here; join waits for that many.
            Connection bob = join(host, "Bob", 1);
            open(host, bob, "0:0");
            // The menu of station 0:0 must show the market title, the station's name and the buy
            // and sell entries.
            assertTrue(bob.client().screenLines().containsAll(List.of("Биржа", "Центральная", "Купить", "Продать")));
            MarketBrokerEntity broker = broker(host, "0:0");
            var anchor = broker.blockPosition();
            float health = broker.getHealth();
            bob.player().attack(broker);
            // The broker is hit and pushed five blocks aside. Two ticks later his health, life and
            // block position must all be unchanged.
            broker.setPos(anchor.getX() + 5.5, anchor.getY(), anchor.getZ() + 0.5);
            host.tick(2);
            assertEquals(health, broker.getHealth());
            assertTrue(broker.isAlive());
            assertEquals(anchor, broker.blockPosition());

            // A station that is still being built has no broker, even with a player beside it.
            var network = RailwayService.get(host.server).state();
            // brokerPosition gives where a station's broker would stand, using the network
            // spacing. join only activates 0:0 and 1:0, so 0:1 is still being built.
            var pos = MarketService.brokerPosition(network.stations().get("0:1"), network.spacing());
            bob.player().snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5, 0, 0);
            // 41 ticks is one more than open allows for a broker to appear.
            host.tick(41);
            assertNull(broker(host, "0:1"));
        }
    }

    @Test
    void sellingRepricingAndWithdrawingALot() throws IOException {
        try (TestServer host = start()) {
            // Two stations are needed because the lot is withdrawn at the second one.
            Connection bob = join(host, "Bob", 2);
            ServerPlayer player = bob.player();
            ItemStack chest = new ItemStack(Items.CHEST);
            // A chest with a diamond inside and a damaged pickaxe are both refused, each with its
            // own reason.
            chest.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.DIAMOND))));
            ItemStack worn = new ItemStack(Items.IRON_PICKAXE);
            worn.setDamageValue(10);
            player.getInventory().setItem(0, new ItemStack(Items.OAK_LOG, 16));
            player.getInventory().setItem(1, chest);
            player.getInventory().setItem(2, worn);
            // Ten coins cover the one-coin fee for taking the lot back at another station.
            WalletService.get(host.server).credit(player.getUUID(), 10);
            open(host, bob, "0:0");
            act(host, bob, "Продать");
            List<String> shown = bob.client().screenLines();
            // The sell list shows the estimate for the 16 logs and the two refusal reasons next to
            // the chest and the pickaxe.
            assertTrue(shown.containsAll(List.of("16 шт. · оценка 2 мон.", "Сначала достаньте всё содержимое предмета",
                    "Сначала полностью почините предмет")), shown.toString());
            // Even with a price typed, checking the terms for the damaged pickaxe gives the repair
            // message.
            act(host, bob, "item.minecraft.iron_pickaxe", "Своя цена за штуку", "=5", "Проверить условия");
            assertEquals("Сначала полностью почините предмет", message(bob));

            // Goes back to the list, picks the logs, and lists 8 of them at 3 coins each.
            act(host, bob, "← Вернуться", "block.minecraft.oak_log", "Количество", "=8", "Своя цена за штуку", "=3",
                    "Проверить условия", "Подтвердить");
            assertEquals("Выставлено: 8 шт.", message(bob));
            // 16 logs minus the 8 listed leaves 8 in slot 0.
            assertEquals(8, player.getInventory().getItem(0).getCount());
            MarketState.Lot lot = MarketService.get(host.server).state().lots().getFirst();
            assertEquals(List.of("0:0", 8, 3L), List.of(lot.station(), lot.quantity(), lot.price()));

            // Repricing changes only the price; the lot keeps its 8 pieces at station 0:0.
            act(host, bob, "Мои товары", "block.minecraft.oak_log", "Новая цена", "Своя цена за штуку", "=2",
                    "Проверить условия", "Подтвердить");
            assertEquals("Цена изменена: 8 шт.", message(bob));
            assertEquals(2L, MarketService.get(host.server).state().lots().getFirst().price());

            // Taken back at another station: the trip home is paid to the station the goods stood at.
            bob.client().pressKey(InputConstants.KEY_ESCAPE);
            // The screen is closed first so that opening the next broker starts from a fresh menu.
            open(host, bob, "1:0");
            act(host, bob, "Мои товары", "block.minecraft.oak_log", "Забрать", "Количество", "=8", "Проверить условия");
            // "Центральная" is the name shown for station 0:0, where the logs stood, so the
            // one-coin fee goes to that station.
            assertTrue(bob.client().screenLines().containsAll(List.of("К оплате: 1 мон.", "Центральная: 1 мон.")));
            act(host, bob, "Подтвердить");
            assertEquals("Возвращено: 8 шт.", message(bob));
            assertEquals(16, player.getInventory().getItem(0).getCount());
            // 10 coins credited minus the 1-coin fee leaves 9.
            assertEquals(9L, WalletService.get(host.server).balance(player.getUUID()));
            assertEquals(List.of(), MarketService.get(host.server).state().lots());
            assertEquals(1L, MarketService.get(host.server).treasury("0:0"));
        }
    }

    @Test
    void buyingTakesTheCheapestOfferWithShippingInOneTransaction() throws IOException {
        try (TestServer host = start()) {
            // Both players wait for two active stations, so 1:0 is open to both of them.
            Connection bob = join(host, "Bob", 2), ann = join(host, "Ann", 2);
            bob.player().getInventory().setItem(0, new ItemStack(Items.OAK_LOG, 16));
            open(host, bob, "0:0");
            // With no price typed the lot takes the offered price, which the comment below puts at
            // 2 coins.
            act(host, bob, "Продать", "block.minecraft.oak_log", "Количество", "=8", "Проверить условия", "Подтвердить");
            bob.client().pressKey(InputConstants.KEY_ESCAPE);
            open(host, bob, "1:0");
            act(host, bob, "Продать", "block.minecraft.oak_log", "Количество", "=8", "Своя цена за штуку", "=1",
                    "Проверить условия", "Подтвердить");
            UUID buyer = ann.player().getUUID(), seller = bob.player().getUUID();
            // Five coins is exactly the quoted total, so this buy empties the buyer's wallet.
            WalletService.get(host.server).credit(buyer, 5);

            // 4 logs at 2 coins here cost 8; at 1 coin a station away they cost 4 + 1 for the trip.
            open(host, ann, "0:0");
            act(host, ann, "block.minecraft.oak_log", "Количество", "=4");
            quote(host, ann);
            ann.client().pressKey(InputConstants.KEY_RETURN); // with nothing focused the terms stay
            host.tick(3);
            // The 4 logs come from the cheaper lot at 1:0: 4 coins for the goods plus 1 coin of
            // shipping billed under that station's name.
            assertTrue(ann.client().screenLines().containsAll(List.of("К оплате: 5 мон.", "Рассветная: 1 мон.")));
            act(host, ann, "Подтвердить");
            assertEquals("Куплено: 4 шт.", message(ann));
            assertEquals(new ItemStack(Items.OAK_LOG, 4).toString(), ann.player().getInventory().getItem(0).toString());
            // The buyer has 5 - 5 = 0 coins, the seller gets 4 × 1 = 4, and the shipping coin goes
            // to the treasury of 1:0.
            assertEquals(List.of(0L, 4L, 1L), List.of(WalletService.get(host.server).balance(buyer),
                    WalletService.get(host.server).balance(seller), MarketService.get(host.server).treasury("1:0")));
            // The market, the wallets and the buyer's inventory are on disk together.
            Path world = folder.resolve("world");
            // Reading the files right after the purchase shows that the wallet, the market and the
            // player data were all saved by then. The remaining lot at 1:0 holds 8 - 4 = 4 logs at
            // price 1.
            assertTrue(Files.readString(world.resolve("elrirel/wallets.json")).contains("\"" + seller + "\": 4"));
            assertTrue(Files.readString(world.resolve("elrirel/market.json")).contains("\"quantity\":4,\"price\":1"));
            assertTrue(NbtIo.readCompressed(world.resolve("playerdata/" + buyer + ".dat")).getListOrEmpty("Inventory")
                    .toString().contains("minecraft:oak_log"));

            // All 36 main inventory slots are filled with full stacks, so nothing more fits.
            for (int slot = 0; slot < 36; slot++) ann.player().getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            act(host, ann, "block.minecraft.oak_log", "Проверить условия");
            assertEquals("В инвентаре мало места. Освободите его или выберите меньше вещей", message(ann));
            ann.player().getInventory().clearContent();
            // The buyer has room again but no coins left, so confirming the terms must fail.
            quote(host, ann);
            act(host, ann, "Подтвердить");
            assertEquals("Недостаточно монет", message(ann));
            assertEquals(4L, WalletService.get(host.server).balance(seller));
            // The failed attempts changed nothing: the seller still has 4 coins and 8 + 4 = 12
            // logs remain listed.
            assertEquals(12, MarketService.get(host.server).state().lots().stream().mapToInt(MarketState.Lot::quantity).sum());
        }
    }

    @Test
    void sellerAwayIsToldOfTheSaleOnceBack() throws IOException {
        try (TestServer host = start()) {
            Connection bob = join(host, "Bob", 1), ann = join(host, "Ann", 1);
            bob.player().getInventory().setItem(0, new ItemStack(Items.OAK_LOG, 2));
            open(host, bob, "0:0");
            act(host, bob, "Продать", "block.minecraft.oak_log", "Количество", "=2", "Проверить условия", "Подтвердить");
            // The seller goes offline after listing, so the sale below happens while they are
            // away.
            bob.leave();
            WalletService.get(host.server).credit(ann.player().getUUID(), 10);
            open(host, ann, "0:0");
            act(host, ann, "block.minecraft.oak_log", "Количество", "=2");
            // The 2 logs at the default price of 2 cost 4 coins, the sum named in the notice.
            quote(host, ann);
            act(host, ann, "Подтвердить");
            assertEquals("Куплено: 2 шт.", message(ann));

            Connection back = host.join("Bob");
            host.tick(2);
            // The returning player logs in with the password chosen by register in join.
            command(host, back, "login 12345678");
            String notice = "Рынок: пока вас не было, продано 2 шт. на 4 мон. Выручка зачислена на личный счёт.";
            // An empty notice queue means the notice was handed out. The extra 100 ticks then show
            // it is not sent a second time.
            until(host, 100, () -> MarketService.get(host.server).state().notices().isEmpty());
            host.tick(100);
            assertEquals(1, back.client().gui.hud.getChat().getMessages().stream()
                    .filter(line -> line.getString().equals(notice)).count());
        }
    }

    @Test
    void recentTradesMoveTheRecommendedPrice() throws IOException {
        long now = System.currentTimeMillis(), day = MarketPricing.DAY;
        // Item keys join the item id and its components with "|"; both items here have no
        // components.
        String oak = "minecraft:oak_log|{}", iron = "minecraft:iron_ingot|{}";
        // Within the last hour 4 logs sold and none are left; 5 iron ingots have stood unsold for two days.
        MarketState.Lot ingots = new MarketState.Lot(UUID.randomUUID(), UUID.randomUUID(), "0:0",
                "{\"id\":\"minecraft:iron_ingot\"}", iron, 12, 64, 5, 12, 0, 1, now - 2 * day);
        // The saved state holds one sale of 4 logs ten minutes ago, and the iron lot with its
        // stock entry dated two days back.
        MarketState history = new MarketState(1, 1, now - MarketPricing.HOUR, List.of(ingots), Map.of(),
                Map.of(oak, 2L, iron, 12L), Map.of(), List.of(new MarketState.Trade(UUID.randomUUID(), now - 600_000,
                oak, UUID.randomUUID(), UUID.randomUUID(), 4, 8)),
                List.of(new MarketState.Stock(now - 2 * day, iron, 5)), List.of(), Map.of());
        Files.createDirectories(folder.resolve("world/elrirel"));
        // The file is written before the server starts, so the market loads this history at
        // startup.
        Files.writeString(folder.resolve("world/elrirel/market.json"), new Gson().toJson(history));
        try (TestServer host = start()) {
            Connection bob = join(host, "Bob", 1);
            bob.player().getInventory().setItem(0, new ItemStack(Items.OAK_LOG, 16));
            bob.player().getInventory().setItem(1, new ItemStack(Items.IRON_INGOT, 16));
            open(host, bob, "0:0");
            act(host, bob, "Продать");
            // The estimates of 3 for logs and 11 for iron differ from the saved prices of 2 and
            // 12, so the recent trades moved them.
            assertTrue(bob.client().screenLines().containsAll(List.of("16 шт. · оценка 3 мон.", "16 шт. · оценка 11 мон.")));
        }
    }

    // A server whose railway has short links (spacing 512), so its first stations are built within a few seconds.
    private TestServer start() throws IOException {
        // The settings must be on disk before the TestServer is built, so the railway reads them
        // when the server starts.
        Files.createDirectories(folder.resolve("world/elrirel"));
        Files.writeString(folder.resolve("world/elrirel/railway-settings.json"), "{\"enabled\": true, \"spacing\": 512,"
                + " \"blocksPerTick\": 8192, \"recipe\": {\"cobblestone\": {\"count\": 64, \"value\": 1}}}");
        return new TestServer(folder);
    }

    // Registers the player and waits until they stand on their starter plot; the first stations are
    // made active as soon as their buildings stand (the links would take longer).
    private static Connection join(TestServer host, String name, int stations) {
        Connection link = host.join(name);
        host.tick(2);
        // The password given here is the one that later logins must use.
        command(host, link, "register 12345678 12345678");
        // Waits up to 3000 ticks; the check itself also pushes the stations forward on each tick.
        until(host, 3000, () -> {
            RailwayService railway = RailwayService.get(host.server);
            for (String id : List.of("0:0", "1:0")) {
                RailwayState.Station station = railway.state().stations().get(id);
                // A station whose structure is ready but still in the building stage is switched
                // to active at once, without waiting for its links.
                if (station != null && station.structureReady() && station.stage() == RailwayState.Stage.BUILDING)
                    railway.commit(railway.state().withStation(station.activate().withStructure(true)), null);
            }
            // Done once enough stations are active and the player is in the overworld.
            return railway.state().active().size() >= stations && link.player().level().dimension().equals(Level.OVERWORLD);
        });
        return link;
    }

    private static void command(TestServer host, Connection link, String command) {
        // Runs the command as the player, so it acts on that player's account.
        host.server.getCommands().performPrefixedCommand(link.player().createCommandSourceStack(), command);
    }

    private static void until(TestServer host, int ticks, BooleanSupplier done) {
        for (int tick = 0; tick < ticks && !done.getAsBoolean(); tick++) host.tick(1);
        // Asks again after the loop, so running out of ticks fails the test with "timed out".
        assertTrue(done.getAsBoolean(), "timed out");
    }

    private static MarketBrokerEntity broker(TestServer host, String station) {
        // The broker's entity id is a name-based UUID made from the station id, so it can be found
        // without searching the world.
        UUID id = UUID.nameUUIDFromBytes(("elrirel:market:" + station).getBytes(StandardCharsets.UTF_8));
        // getEntity returns null when no such entity is loaded, which the station that is still
        // being built relies on.
        return (MarketBrokerEntity) host.server.overworld().getEntity(id);
    }

    // Walks up to the station's broker and uses him.
    private static void open(TestServer host, Connection link, String station) {
        var network = RailwayService.get(host.server).state();
        var pos = MarketService.brokerPosition(network.stations().get(station), network.spacing());
        ServerPlayer player = link.player();
        // The player stands 2.5 blocks along +z from the broker's block, close enough to use him.
        player.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5, 0, 0);
        until(host, 40, () -> broker(host, station) != null);
        player.interactOn(broker(host, station), InteractionHand.MAIN_HAND, broker(host, station).position());
        // The screen counts as open only once it is a MarketScreen that holds a snapshot from the
        // server.
        until(host, 10, () -> link.client().gui.screen() instanceof MarketScreen market && market.snapshot() != null);
    }

    // Clicks the labels in turn; "=TEXT" types TEXT into the box clicked before, replacing its value.
    private static void act(TestServer host, Connection link, String... steps) {
        for (String step : steps) {
            if (step.startsWith("=")) {
                // Twenty backspaces clear the box, so this assumes it holds at most 20 characters.
                for (int i = 0; i < 20; i++) link.client().pressKey(InputConstants.KEY_BACKSPACE);
                link.client().typeText(step.substring(1));
            } else {
                link.client().click(step);
                // Three ticks after each click let the server answer before the next step; typing
                // is not followed by ticks.
                host.tick(3);
            }
        }
    }

    // Asks for the terms and waits for the purchase calculation.
    private static void quote(TestServer host, Connection link) {
        act(host, link, "Проверить условия");
        // Waits up to 100 ticks for the server's purchase calculation to appear in the snapshot.
        until(host, 100, () -> ((MarketScreen) link.client().gui.screen()).snapshot().quote() != null);
    }

    private static String message(Connection link) {
        // Returns the status message from the screen's latest snapshot.
        return ((MarketScreen) link.client().gui.screen()).snapshot().message();
    }
}
