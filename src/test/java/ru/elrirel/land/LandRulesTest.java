/*
 * Checks the land rules that decide whether a plot may be bought and at what cost. LandRules.quote
 * is called on hand-built states: it either throws with the reason or returns the region the plot
 * would join and that region's new size. A live server is only needed for LandService.eligible,
 * which refuses the spawn zone and plots at the world's edge. The last test pins the price table
 * for several region sizes.
 */
package ru.elrirel.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.railway.HexCell;
import ru.elrirel.railway.RailwayState;
import ru.elrirel.railway.Restoration;

class LandRulesTest {
    /**
     * Fixed for the class, so every test shares the same owner and region ids.
     */
    private static final UUID ALICE = UUID.randomUUID(), BOB = UUID.randomUUID(), HOME = UUID.randomUUID();

    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void plotKeepsClearOfOthersOwnRegionsAndTheRailway() {
        // The base state: one plot at 100, 100 owned by ALICE in region HOME; null means no home
        // is set.
        LandState state = LandState.empty().withClaim(new LandState.Claim(new Plot(100, 100), ALICE, HOME), null);
        rejected("Участок уже занят.", state, BOB, new Plot(100, 100));
        // A diagonal neighbour of someone else's plot is refused, even though only the corners
        // touch.
        rejected("Нельзя касаться чужого участка, даже углом.", state, BOB, new Plot(101, 101));
        // A plot sharing an edge with her own plot joins HOME, giving a region of 2.
        LandRules.Quote joined = LandRules.quote(state, ALICE, new Plot(101, 100));
        assertEquals(HOME, joined.region());
        assertEquals(2, joined.size());
        // A diagonal plot would not join HOME and would begin a new region touching it at a
        // corner, which is refused.
        rejected("Касание другого своего региона углом запрещено.", state, ALICE, new Plot(101, 101));
        // Plot 132 leaves 31 plots between, 992 blocks, short of 1024; plot 133 leaves 32 plots,
        // exactly 1024 blocks, and is allowed.
        rejected("До другого своего региона должно оставаться не менее 1024 блоков.", state, ALICE, new Plot(132, 100));
        LandRules.Quote apart = LandRules.quote(state, ALICE, new Plot(133, 100));
        // A plot far enough away starts a new region, so no region is named and its size is 1.
        assertNull(apart.region());
        assertEquals(1, apart.size());

        LandState railway = state.withRailway(RailwayState.empty().withStation(new RailwayState.Station(new HexCell(0, 0), 70,
                "Исток", RailwayState.Stage.RUINS, Restoration.empty(Map.of()), null, null, null, false)));
        // Plot -2, 0 falls within the station's public territory, while plot 3, 0 passes without
        // an exception.
        rejected("Это общественная территория железной дороги.", railway, BOB, new Plot(-2, 0));
        LandRules.quote(railway, BOB, new Plot(3, 0));
    }

    @Test
    void regionHoldsAtMost64Plots() {
        LandState state = LandState.empty();
        // Sixty-three plots in a row, from x 100 to 162, all in HOME.
        for (int x = 0; x < 63; x++) state = state.withClaim(new LandState.Claim(new Plot(100 + x, 100), ALICE, HOME), null);
        // The 64th plot is still quoted and would bring the region to exactly 64.
        assertEquals(64, LandRules.quote(state, ALICE, new Plot(163, 100)).size());
        LandState full = state.withClaim(new LandState.Claim(new Plot(163, 100), ALICE, HOME), null);
        // With 64 claimed, a 65th plot in the same row is refused.
        rejected("В регионе уже 64 участка.", full, ALICE, new Plot(164, 100));
    }

    @Test
    void spawnZoneAndWorldBorderAreNotSold() {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer player = host.join("Alice").player();
            LandService land = LandService.get(host.server);
            // Plot 2, -2 lies in the spawn zone; plot 3, 0 is accepted without an exception.
            assertEquals("Это общественная зона спавна.",
                    assertThrows(IllegalArgumentException.class, () -> land.eligible(player, new Plot(2, -2))).getMessage());
            land.eligible(player, new Plot(3, 0));
            // Plot 937,499 covers blocks 29,999,968 to 29,999,999 and is refused; plot 937,498
            // ends at block 29,999,967 and is accepted.
            assertEquals("Участок выходит за границу мира.",
                    assertThrows(IllegalArgumentException.class, () -> land.eligible(player, new Plot(937_499, 0))).getMessage());
            land.eligible(player, new Plot(937_498, 0));
        }
    }

    @Test
    void priceGrowsWithNeighboursAndRegionSizeRoundingUp() {
        assertEquals(price(32, 64, 16, 0, 0), LandRules.price(0, 1));
        // These 39, 77 and 20 are the amounts LandPurchaseTest sees for a plot joining a one-plot
        // region.
        assertEquals(price(39, 77, 20, 0, 0), LandRules.price(1, 2));
        assertEquals(price(40, 80, 20, 10, 0), LandRules.price(0, 5));
        assertEquals(price(48, 96, 24, 12, 2), LandRules.price(0, 9));
        assertEquals(price(158, 316, 79, 40, 70), LandRules.price(0, 64));
        // A size of 65 is beyond the 64-plot cap and is rejected outright.
        assertThrows(IllegalArgumentException.class, () -> LandRules.price(0, 65));
    }

    /**
     * Builds the expected price map; logs appear under the single key "logs" rather than a
     * specific wood type.
     */
    private static Map<String, Integer> price(int logs, int cobblestone, int copper, int gold, int diamond) {
        return Map.of("logs", logs, "cobblestone", cobblestone, "copper_ingot", copper, "gold_ingot", gold, "diamond", diamond);
    }

    /**
     * Requires quote to throw an IllegalArgumentException carrying exactly this message.
     */
    private static void rejected(String message, LandState state, UUID owner, Plot plot) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> LandRules.quote(state, owner, plot)).getMessage());
    }
}
