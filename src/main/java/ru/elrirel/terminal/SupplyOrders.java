/*
 * Holds the fixed list of repeatable orders, the lookups over it, and the step that turns a ready
 * time into seconds left. Callers find an order by its numeric action or check that an id exists;
 * both lookups scan ALL in its listed order.
 */
package ru.elrirel.terminal;

import java.util.List;
import java.util.Map;

/** Repeatable terminal orders: deliver two kinds of supplies, get a reward, wait 20 minutes. */
public final class SupplyOrders {
    /**
     * cost and rewards map item paths to counts; action is the number byAction matches, 100 to 102
     * in the list below.
     */
    public record Order(String id, String title, String description, String icon, Map<String, Integer> cost,
            Map<String, Integer> rewards, int action) {}

    // Same order as GuidanceGoal REPAIRS, PROVISIONS, SAMPLES.
    public static final List<Order> ALL = List.of(
            new Order("repairs", "Ремонт сигнальной линии",
                    "Смотрителям нужны медь и железо, чтобы починить провода и опоры сигнальной линии между башнями.",
                    "anvil", Map.of("copper_ingot", 12, "iron_ingot", 4), Map.of("emerald", 2, "redstone", 12), 100),
            new Order("provisions", "Провизия для экспедиций",
                    "Разведчики собираются в дальний путь. Соберите хлеб и печёный картофель для их походных сумок.",
                    "bread", Map.of("baked_potato", 8, "bread", 8), Map.of("emerald", 2, "golden_carrot", 4), 101),
            new Order("samples", "Образцы руды",
                    "Геологам нужны свежие образцы сырой меди и железа, чтобы найти новые жилы.",
                    "raw_iron", Map.of("raw_copper", 12, "raw_iron", 6), Map.of("emerald", 3, "lapis_lazuli", 8), 102));

    private static final long COOLDOWN = 20 * 60 * 1000L;

    private SupplyOrders() {}

    /**
     * Returns null when no order has this action.
     */
    public static Order byAction(int action) {
        for (Order order : ALL) if (order.action() == action) return order;
        return null;
    }

    public static boolean known(String id) {
        for (Order order : ALL) if (order.id().equals(id)) return true;
        return false;
    }

    // Whole seconds until the order can be delivered again, rounded up.
    public static int remainingSeconds(long readyAt, long now) {
        // Adding 999 before the integer division rounds up: 1500 ms left gives 2499 / 1000 = 2
        // seconds, and exactly 0 gives 0. A ready time more than a second in the past gives a
        // negative value, which is clamped to 0. Anything beyond the 1200-second wait is capped at
        // 1200.
        return (int) Math.clamp((readyAt - now + 999) / 1000, 0, COOLDOWN / 1000);
    }
}
