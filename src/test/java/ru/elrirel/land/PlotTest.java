/*
 * Checks plot arithmetic: floor division for negative coordinates, the gap counted as whole plots
 * between two plots, and the squared distance between plot centres.
 */
package ru.elrirel.land;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlotTest {
    @Test
    void negativeCoordinatesFallIntoTheirOwnPlot() {
        // Division rounds down, so blocks -1 and -32 both fall in plot -1, block -33 in plot -2
        // and block 31 in plot 0.
        assertEquals(new Plot(-1, -1), Plot.containing(-1, -32));
        assertEquals(new Plot(-2, 0), Plot.containing(-33, 31));
    }

    @Test
    void gapCountsOnlyThePlotsBetween() {
        Plot origin = new Plot(0, 0);
        // Only the plots strictly between are counted on each axis: for 3, -4 that is 2 and 3, so
        // 4 + 9 = 13, against a centre distance of 9 + 16 = 25.
        assertEquals(0, origin.gapSquared(new Plot(1, -1)));
        assertEquals(1, origin.gapSquared(new Plot(-2, 1)));
        assertEquals(13, origin.gapSquared(new Plot(3, -4)));
        assertEquals(25, origin.centerDistanceSquared(new Plot(3, -4)));
    }
}
