/*
 * Checks and performs forge use on the server. valid joins a structure check with the station
 * unlock, while open runs the two checks one after the other so each failure gets its own overlay
 * message before ForgeMenu opens. craft runs every check first and throws IllegalArgumentException
 * with a player-facing message; ForgeMenu catches it and shows that message. Only after all checks
 * pass does it take ingredients from the inventory, insert the result and resync both open menus.
 */
package ru.elrirel.research;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class ForgeService {
    private static final String LOCKED = "Сначала изучите «Основы металлообработки» за столом исследователя.";
    private ForgeService() {}

    public static void initialize() { ForgeMenu.initialize(); }
    public static boolean valid(ServerPlayer player, BlockPos center) {
        return validStructure(player, center) && ResearchService.stationUnlocked(player, "forge");
    }
    private static boolean validStructure(ServerPlayer player, BlockPos center) {
        // Needs an eligible player, a non-null center within interaction range, a station the
        // player owns, and a forge controller block at the center.
        return ResearchService.eligible(player) && center != null && player.isWithinBlockInteractionRange(center, 0)
                && ResearchStations.own(player, center)
                && ResearchBlocks.controller(player.level().getBlockState(center).getBlock()).equals("forge");
    }

    public static void open(ServerPlayer player, BlockPos center) {
        if (!validStructure(player, center)) {
            player.sendOverlayMessage(Component.literal("Кузница работает только на вашей земле в верхнем мире."));
            return;
        }
        if (!ResearchService.stationUnlocked(player, "forge")) {
            player.sendOverlayMessage(Component.literal(LOCKED));
            return;
        }
        ResearchStations.Snapshot station = ResearchStations.inspect(player, center);
        // The snapshot given to guidance is the one taken before ensureConfiguration runs.
        ResearchStations.ensureConfiguration(player, center);
        GuidanceService.stationOpened(player, station);
        player.openMenu(new SimpleMenuProvider((id, inv, self) -> new ForgeMenu(id, inv, player, center),
                Component.literal("SECTOLCRAFT · Кузница")));
    }

    public static void craft(ServerPlayer player, BlockPos center, String recipe) {
        // Checked again here because the menu's synced state can be up to 10 ticks old.
        if (!valid(player, center) || !player.containerMenu.getCarried().isEmpty()) {
            throw new IllegalArgumentException("Подойдите к своей кузнице и уберите предмет с курсора.");
        }
        ResearchCatalog.Product product = ResearchCatalog.product(recipe);
        if (!product.station().equals("forge")) {
            throw new IllegalArgumentException("Этот предмет делают в другой мастерской.");
        }
        ResearchCatalog.Skill skill = ResearchCatalog.forRecipe(recipe);
        if (skill == null || !ResearchService.profile(player).learned().contains(skill.id())) {
            throw new IllegalArgumentException("Сначала изучите технологию этого предмета.");
        }
        ResearchStations.Snapshot station = ResearchStations.inspect(player, center);
        if (!station.kind().equals("forge") || !station.satisfies(product.modules())) {
            throw new IllegalArgumentException("Подключите нужные улучшения кузницы.");
        }
        // Every ingredient is checked before anything is removed, so a rejection leaves the
        // inventory unchanged.
        for (Map.Entry<String, Integer> entry : product.ingredients().entrySet()) {
            if (ResearchService.available(player, entry.getKey()) < entry.getValue()) {
                throw new IllegalArgumentException("Не хватает ресурсов. Предметы не списаны.");
            }
        }
        ItemStack output = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(product.result())),
                product.count());
        // Space is checked before ingredients are taken, so a full inventory costs nothing.
        if (!fits(player, output)) throw new IllegalArgumentException("Освободите место в инвентаре.");
        Map<String, Integer> remaining = new HashMap<>(product.ingredients());
        // Takes ingredients in slot order. For example, with 5 needed, 3 come from a stack of 3
        // and then 2 from a later stack of 4, leaving 2 there.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            String resource = ResearchService.resource(stack);
            // Resources the recipe does not use give 0 from getOrDefault, so those stacks are left
            // alone.
            int taken = Math.min(stack.getCount(), remaining.getOrDefault(resource, 0));
            if (taken > 0) { stack.shrink(taken); remaining.put(resource, remaining.get(resource) - taken); }
        }
        insert(player, output);
        // Marks the inventory changed and resends both menus so the client sees the new contents
        // at once.
        player.getInventory().setChanged();
        player.inventoryMenu.sendAllDataToRemote();
        player.containerMenu.sendAllDataToRemote();
    }

    /**
     * Adds up room slot by slot until it covers the output. For example, 8 items with a 64 limit
     * fit once a stack of 60 gives 4 and an empty slot gives 64.
     */
    private static boolean fits(ServerPlayer player, ItemStack output) {
        int room = 0;
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) room += output.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(stack, output)) room += stack.getMaxStackSize() - stack.getCount();
            if (room >= output.getCount()) return true;
        }
        return false;
    }

    /**
     * Fills empty or matching slots in slot order. fits has already confirmed the total room, so
     * the whole output is placed.
     */
    private static void insert(ServerPlayer player, ItemStack output) {
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE && !output.isEmpty(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) {
                int count = Math.min(output.getCount(), output.getMaxStackSize());
                ItemStack inserted = output.copy();
                inserted.setCount(count);
                player.getInventory().setItem(slot, inserted);
                output.shrink(count);
            } else if (ItemStack.isSameItemSameComponents(stack, output)) {
                int count = Math.min(output.getCount(), stack.getMaxStackSize() - stack.getCount());
                stack.grow(count);
                output.shrink(count);
            }
        }
    }
}
