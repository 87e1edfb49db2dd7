// Stand-in for Minecraft's CraftingMenu: the 3x3 crafting table. Slot 0 is the result, 1-9 the grid,
// 10-36 the inventory and 37-45 the hotbar. Every grid change looks the result up in the level's recipes.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

public class CraftingMenu extends AbstractCraftingMenu {
    public static final int RESULT_SLOT = 0;
    private static final int CRAFT_SLOT_START = 1;
    private static final int CRAFT_SLOT_END = 10;
    private static final int INV_SLOT_START = 10;
    private static final int INV_SLOT_END = 37;
    private static final int USE_ROW_SLOT_START = 37;
    private static final int USE_ROW_SLOT_END = 46;
    private static final Identifier CRAFTING_TABLE = Identifier.withDefaultNamespace("crafting_table");

    private final ContainerLevelAccess access;
    private final Player player;

    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId, 3, 3);
        this.access = access;
        this.player = inventory.player;
        addResultSlot(player, 124, 35);
        addCraftingGridSlots(30, 17);
        addStandardInventorySlots(inventory, 8, 84);
    }

    // Works out the grid's result and sends the result slot to the player.
    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, ServerLevel level, Player player,
                                                  CraftingContainer input, ResultContainer result,
                                                  RecipeHolder<CraftingRecipe> hint) {
        CraftingInput craftInput = input.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> recipe = hint != null && hint.value().matches(craftInput, level)
                ? Optional.of(hint) : level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, craftInput, level);
        ItemStack made = ItemStack.EMPTY;
        // Any recipe found is assembled in this stub. Minecraft first asks the result container
        // whether this player may use the recipe, and leaves the result empty if not.
        if (recipe.isPresent()) {
            made = recipe.get().value().assemble(craftInput);
            result.setRecipeUsed(recipe.get());
        } else {
            result.setRecipeUsed(null);
        }
        result.setItem(0, made);
        menu.setRemoteSlot(0, made);
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.connection != null) {
            serverPlayer.connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), 0, made));
        }
    }

    @Override
    public void slotsChanged(Container container) {
        // In this stub the grid's result is looked up on every change. Minecraft skips the lookup
        // while a recipe is being placed into the grid.
        access.execute((level, pos) -> {
            if (level instanceof ServerLevel serverLevel) {
                slotChangedCraftingGrid(this, serverLevel, player, craftSlots, resultSlots, null);
            }
        });
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, craftSlots));
    }

    // Open while the crafting table is still there and in reach.
    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> CRAFTING_TABLE.equals(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()))
                && player.isWithinBlockInteractionRange(pos, 4.0), true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (index == RESULT_SLOT) return quickMoveResult(player, slot, INV_SLOT_START, USE_ROW_SLOT_END);
        if (index < CRAFT_SLOT_END) return quickMoveTo(slot, new int[][] {{INV_SLOT_START, USE_ROW_SLOT_END}});
        int[] other = index < INV_SLOT_END ? new int[] {USE_ROW_SLOT_START, USE_ROW_SLOT_END} : new int[] {INV_SLOT_START, INV_SLOT_END};
        return quickMoveTo(slot, new int[][] {{CRAFT_SLOT_START, CRAFT_SLOT_END}, other});
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return slot.container != resultSlots;
    }

    @Override
    public Slot getResultSlot() {
        return slots.get(RESULT_SLOT);
    }

    @Override
    protected Player owner() {
        return player;
    }
}
