/*
 * Checks the railway's pure rules without a server: hex cell lookup and distance, link ids and the
 * neighbour-only rule, station placement and routing around claimed plots, and which blocks the
 * repair policy may put back.
 */
package ru.elrirel.railway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import ru.elrirel.land.Plot;

class RailwayRulesTest {
    @Test
    void hexCellsAndLinksJoinOnlyNeighbours() {
        HexCell origin = new HexCell(0, 0);
        // At spacing 512, (100, -80) falls in cell 0:0 and (500, 10) falls in cell 1:0.
        assertEquals(origin, HexCell.containing(100, -80, 512));
        assertEquals(new HexCell(1, 0), HexCell.containing(500, 10, 512));
        assertTrue(origin.neighbours().stream().allMatch(cell -> cell.distance(origin) == 1));
        assertEquals(2, origin.distance(new HexCell(1, 1)));
        List<RailwayState.Point> points = List.of(new RailwayState.Point(0, 70, 0), new RailwayState.Point(512, 70, 0));
        // The id comes out as 0:0/1:0 even though 1:0 is passed first.
        assertEquals("0:0/1:0", new RailwayState.Link("1:0", "0:0", points, false).id());
        // Cells 0:0 and 2:0 are two steps apart, so building a link between them throws.
        assertThrows(IllegalArgumentException.class, () -> new RailwayState.Link("0:0", "2:0", points, false));

        // A claimed plot keeps stations away and makes the route go round it.
        Set<Plot> claimed = Set.of(Plot.containing(256, 0));
        // Against the same plot at (256, 0), cell 1:0 is refused when the second argument is 256
        // and accepted when it is 512.
        assertFalse(RailwayPlanner.stationFits(new HexCell(1, 0), 256, claimed));
        assertTrue(RailwayPlanner.stationFits(new HexCell(1, 0), 512, claimed));
        // From x 0.5 to 1024.5 along z 0.5, the claimed plot pushes at least one point 64 or more
        // blocks off the axis. With no claims, every point stays at z 0.5.
        List<RailwayState.Point> route = RailwayPlanner.route(new RailwayState.Point(0.5, 70.5, 0.5),
                new RailwayState.Point(1024.5, 70.5, 0.5), claimed);
        assertTrue(route.stream().anyMatch(p -> Math.abs(p.z()) >= 64));
        assertTrue(RailwayPlanner.route(new RailwayState.Point(0.5, 70.5, 0.5),
                new RailwayState.Point(1024.5, 70.5, 0.5), Set.of()).stream().allMatch(p -> p.z() == 0.5));
        // Stations under 256 blocks apart still leave and arrive straight ahead.
        List<RailwayState.Point> near = RailwayPlanner.route(new RailwayState.Point(0.5, 70.5, 0.5),
                new RailwayState.Point(192.5, 70.5, 0.5), Set.of());
        // On the 192-block route every point must have a larger x than the one before it, so the
        // route never turns back.
        for (int i = 1; i < near.size(); i++) assertTrue(near.get(i).x() > near.get(i - 1).x(), near.toString());
    }

    @Test
    void repairRestoresOnlyWhatThePlanMayTake() {
        // The change is built from the zero position, grass and stone bricks.
        var bed = new RailwayPlanStore.Change(BlockPos.ZERO, Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.STONE_BRICKS.defaultBlockState());
        // Dirt counts as equivalent to grass.
        assertTrue(RailwayRepairPolicy.equivalent(Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()));
        // With the flag true, the change may be restored over air but not over oak planks.
        assertTrue(RailwayRepairPolicy.mayRestore(bed, Blocks.AIR.defaultBlockState(), true));
        assertFalse(RailwayRepairPolicy.mayRestore(bed, Blocks.OAK_PLANKS.defaultBlockState(), true));
        // Before the plan is accepted the original ground may still be replaced, a foreign block may not.
        assertTrue(RailwayRepairPolicy.mayRestore(bed, Blocks.DIRT.defaultBlockState(), false));
        assertFalse(RailwayRepairPolicy.mayRestore(bed, Blocks.OAK_PLANKS.defaultBlockState(), false));
    }
}
