package ru.elrirel.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MarketMatchingTest {
    private static final UUID BUYER = UUID.randomUUID();

    private static MarketMatching.Offer offer(String station, int quantity, long price, long queue) {
        return new MarketMatching.Offer(UUID.randomUUID(), UUID.randomUUID(), station, quantity, price, queue, 0);
    }

    @Test
    void cheaperLotsGoFirstThenShippingDecidesBetweenStations() {
        // At one station: the lowest price first, the older lot first at the same price.
        var dear = offer("a", 5, 3, 1);
        var older = offer("a", 2, 2, 2);
        var newer = offer("a", 2, 2, 3);
        // Buying 3 takes older (2 at 2) then newer (1 at 2): 6 coins; the lot at 3 is not touched.
        var result = MarketMatching.buy(List.of(dear, newer, older), BUYER, 3, 64, Map.of("a", 0L));
        assertEquals(List.of(new MarketMatching.Part(older, 2), new MarketMatching.Part(newer, 1)), result.parts());
        assertEquals(6, result.total());

        // Between stations the trip counts: a lower price far away loses when its shipping makes it dearer,
        // and shipping is paid per started stack (4 here), so 5 items split: 4 from afar and 1 from nearby.
        var near = offer("near", 10, 3, 1);
        var far = offer("far", 10, 2, 2);
        // Four items: nearby costs 4 × 3 = 12, far costs 4 × 2 + 5 = 13, so the nearer lot wins.
        assertEquals(List.of(new MarketMatching.Part(near, 4)),
                MarketMatching.buy(List.of(near, far), BUYER, 4, 4, Map.of("near", 0L, "far", 5L)).parts());
        var split = MarketMatching.buy(List.of(near, far), BUYER, 5, 4, Map.of("near", 0L, "far", 2L));
        assertEquals(List.of(new MarketMatching.Part(near, 1), new MarketMatching.Part(far, 4)), split.parts());
        assertEquals(Map.of("near", 0L, "far", 2L), split.shipping());
        // 13 = 4 × 2 + 2 shipping from far, plus 1 × 3 from nearby.
        assertEquals(13, split.total());
    }

    @Test
    void aPurchaseBeyondTheCoinLimitIsRefused() {
        // Two items at this price sum past Long.MAX_VALUE, so the total would overflow; the
        // purchase is refused instead.
        var huge = offer("a", 2, Long.MAX_VALUE / 2 + 1, 1);
        assertEquals("Сумма превышает предел монет", assertThrows(IllegalArgumentException.class,
                () -> MarketMatching.buy(List.of(huge), BUYER, 2, 64, Map.of("a", 0L))).getMessage());
    }
}
