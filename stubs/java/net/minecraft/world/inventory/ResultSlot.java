// Stand-in for Minecraft's ResultSlot: the crafting result; taking it counts the craft and uses up the grid.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack remove(int amount) {
        if (hasItem()) removeCount += Math.min(amount, getItem().getCount());
        return super.remove(amount);
    }

    @Override
    protected void onQuickCraft(ItemStack stack, int count) {
        removeCount += count;
        checkTakeAchievements(stack);
    }

    // Counts the crafted items in the player's statistics.
    protected void checkTakeAchievements(ItemStack stack) {
        // Only the crafted-items statistic is awarded here. Minecraft's version also runs the
        // item's crafted-by handling and unlocks the recipes used for the player.
        if (removeCount > 0 && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.awardStat(Stats.ITEM_CRAFTED.get(stack.getItem()), removeCount);
        }
        removeCount = 0;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        CraftingInput input = craftSlots.asCraftInput();
        List<ItemStack> remaining = container instanceof RecipeCraftingHolder holder
                && holder.getRecipeUsed() != null && holder.getRecipeUsed().value() instanceof CraftingRecipe recipe
                ? recipe.getRemainingItems(input) : List.of();
        // What stays behind for each used ingredient, in grid order.
        List<ItemStack> leftovers = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            if (!input.getItem(i).isEmpty()) leftovers.add(i < remaining.size() ? remaining.get(i) : ItemStack.EMPTY);
        }
        // One of every ingredient is used up; the grid tells the menu, which works out the next result.
        List<ItemStack> grid = craftSlots.getItems();
        int used = 0;
        for (int slot = 0; slot < grid.size(); slot++) {
            if (grid.get(slot).isEmpty()) continue;
            craftSlots.removeItem(slot, 1);
            ItemStack left = used < leftovers.size() ? leftovers.get(used) : ItemStack.EMPTY;
            used++;
            if (left.isEmpty()) continue;
            // A leftover that lands on a slot that still holds items always goes to the inventory
            // here. Minecraft first merges it into that slot when it is the same item.
            if (craftSlots.getItem(slot).isEmpty()) craftSlots.setItem(slot, left);
            else player.getInventory().placeItemBackInInventory(left);
        }
    }
}
