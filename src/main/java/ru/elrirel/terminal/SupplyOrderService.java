/*
 * Checks whether a player may hand in one of the repeatable orders at a terminal and, if they may,
 * swaps the cost for the rewards and starts the wait. status runs its checks in a fixed order, and
 * deliver calls it first so that only READY goes on. The swap is worked out on copies of the
 * inventory slots. These are written back only after every reward fits, and only then is the new
 * ready time committed to the land state.
 */
package ru.elrirel.terminal;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.research.ResearchService;

/** Delivery of the repeatable terminal orders: cost from the inventory, rewards into it, 20 minutes of waiting. */
public final class SupplyOrderService {
    /**
     * 20 × 60 × 1000 = 1,200,000 ms, the 20 minutes between deliveries; deliver adds it to the
     * delivery time to get the next ready time.
     */
    private static final long COOLDOWN = 20 * 60 * 1000L;

    // Synced by ordinal to the terminal screen; the last ones are only results of a delivery.
    public enum Status {
        LOCKED("Сначала зажгите башню"),
        WAITING("Поручение ещё не обновилось"),
        READY("Можно доставить"),
        MISSING("Не хватает припасов"),
        UNAVAILABLE("Терминал недоступен"),
        FULL("Освободите место в инвентаре"),
        DELIVERED("Припасы доставлены, награда в инвентаре");

        private final String label;

        Status(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    private SupplyOrderService() {}

    // Whole seconds until the order can be delivered again.
    public static int remaining(ServerPlayer player, SupplyOrders.Order order, long now) {
        // The land state keeps one ready time per player and order id;
        // SupplyOrders.remainingSeconds turns it into seconds, never below zero.
        LandState state = LandService.get(player.level().getServer()).state();
        return SupplyOrders.remainingSeconds(state.orderReadyAt(player.getUUID(), order.id()), now);
    }

    /**
     * The first failing check wins. A terminal that is not valid gives UNAVAILABLE even while the
     * order is also waiting. A missing or unfinished expedition gives LOCKED before the wait is
     * looked at. MISSING compares each cost entry with ResearchService.available for that resource
     * key.
     */
    public static Status status(ServerPlayer player, BlockPos terminal, SupplyOrders.Order order, long now) {
        if (!TerminalService.valid(player, terminal)) return Status.UNAVAILABLE;
        LandState.Expedition expedition = LandService.get(player.level().getServer()).state().expedition(player.getUUID());
        if (expedition == null || !expedition.completed()) return Status.LOCKED;
        if (remaining(player, order, now) > 0) return Status.WAITING;
        for (Map.Entry<String, Integer> entry : order.cost().entrySet())
            if (ResearchService.available(player, entry.getKey()) < entry.getValue()) return Status.MISSING;
        return Status.READY;
    }

    public static Status deliver(ServerPlayer player, BlockPos terminal, SupplyOrders.Order order) {
        // One timestamp serves both the check and the new ready time, so the wait starts exactly
        // when the status was judged.
        long now = System.currentTimeMillis();
        Status status = status(player, terminal, order, now);
        if (status != Status.READY) return status;

        // Work on copies of the hotbar and main inventory, so a full inventory changes nothing.
        ItemStack[] slots = new ItemStack[Inventory.INVENTORY_SIZE];
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) slots[slot] = player.getInventory().getItem(slot).copy();
        // Counts still to take, per resource; the order's own cost map is not changed.
        Map<String, Integer> remaining = new HashMap<>(order.cost());
        for (ItemStack stack : slots) {
            String resource = ResearchService.resource(stack);
            // Each slot gives what it holds, up to what is still owed, from the first slot on.
            // With 12 copper owed and slots of 8 and 10, the first gives 8 and the second gives 4,
            // leaving 6 in it.
            int taken = Math.min(stack.getCount(), remaining.getOrDefault(resource, 0));
            if (taken > 0) { stack.shrink(taken); remaining.put(resource, remaining.get(resource) - taken); }
        }
        for (Map.Entry<String, Integer> reward : order.rewards().entrySet()) {
            // Reward keys are item paths in the default namespace; each is looked up in the item
            // registry, with the count as the stack size.
            ItemStack output = new ItemStack(BuiltInRegistries.ITEM.getValue(
                    Identifier.withDefaultNamespace(reward.getKey())), reward.getValue());
            // Returning here leaves the real inventory and the ready time as they were, because
            // only the copies were changed.
            if (!insert(slots, output)) return Status.FULL;
        }

        // Every slot is written back and then the new ready time is committed; both happen only
        // after all rewards fit.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) player.getInventory().setItem(slot, slots[slot]);
        LandService service = LandService.get(player.level().getServer());
        service.commit(service.state().withOrderReadyAt(player.getUUID(), order.id(), now + COOLDOWN), player);
        // Marking the inventory changed and resending both the player's menu and the open
        // container menu lets the client see the new contents even while a container screen is
        // open.
        player.getInventory().setChanged();
        player.inventoryMenu.sendAllDataToRemote();
        player.containerMenu.sendAllDataToRemote();
        return Status.DELIVERED;
    }

    // Puts the output into the slots; false if some of it does not fit.
    private static boolean insert(ItemStack[] slots, ItemStack output) {
        for (int slot = 0; slot < slots.length && !output.isEmpty(); slot++) {
            ItemStack stack = slots[slot];
            if (stack.isEmpty()) {
                int count = Math.min(output.getCount(), output.getMaxStackSize());
                ItemStack inserted = output.copy();
                inserted.setCount(count);
                slots[slot] = inserted;
                output.shrink(count);
            } else if (ItemStack.isSameItemSameComponents(stack, output)) {
                int count = Math.min(output.getCount(), stack.getMaxStackSize() - stack.getCount());
                stack.grow(count);
                output.shrink(count);
            }
        }
        return output.isEmpty();
    }
}
