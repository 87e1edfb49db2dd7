// Stand-in for Minecraft's ItemCombinerMenu: input slots combined into one result slot (smithing, ...);
// each input change calls createResult, taking the result calls onTake. The inventory follows the result.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;
    protected final Player player;
    protected final Container inputSlots;
    protected final ResultContainer resultSlots = new ResultContainer();
    private final int resultSlotIndex;
    private final int inventoryStart;

    public ItemCombinerMenu(MenuType<?> type, int containerId, Inventory inventory, ContainerLevelAccess access,
                            ItemCombinerMenuSlotDefinition slots) {
        super(type, containerId);
        this.access = access;
        this.player = inventory.player;
        SimpleContainer inputs = new SimpleContainer(slots.getNumOfInputSlots());
        this.inputSlots = inputs;
        for (ItemCombinerMenuSlotDefinition.SlotDefinition definition : slots.getSlots()) {
            addSlot(new Slot(inputSlots, definition.slotIndex(), definition.x(), definition.y()) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return definition.mayPlace().test(stack);
                }
            });
        }
        ItemCombinerMenuSlotDefinition.SlotDefinition result = slots.getResultSlot();
        this.resultSlotIndex = addSlot(new Slot(resultSlots, 0, result.x(), result.y()) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                return ItemCombinerMenu.this.mayPickup(player, hasItem());
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                ItemCombinerMenu.this.onTake(player, stack);
            }
        }).index;
        this.inventoryStart = this.slots.size();
        addStandardInventorySlots(inventory, 8, 84);
        inputs.addListener(() -> slotsChanged(inputSlots));
    }

    // Works out the result slot from the inputs.
    public abstract void createResult();

    protected abstract boolean mayPickup(Player player, boolean hasStack);

    protected abstract void onTake(Player player, ItemStack stack);

    protected abstract boolean isValidBlock(BlockState state);

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container == inputSlots) createResult();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, inputSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> isValidBlock(level.getBlockState(pos))
                && player.isWithinBlockInteractionRange(pos, 4.0), true);
    }

    public int getResultSlot() {
        return resultSlotIndex;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int inventoryEnd = inventoryStart + 36;
        if (index == resultSlotIndex) {
            if (!moveItemStackTo(stack, inventoryStart, inventoryEnd, true)) return ItemStack.EMPTY;
        } else if (index < inventoryStart) {
            if (!moveItemStackTo(stack, inventoryStart, inventoryEnd, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, resultSlotIndex, false)) {
            int hotbar = inventoryStart + 27;
            boolean moved = index < hotbar ? moveItemStackTo(stack, hotbar, inventoryEnd, false)
                    : moveItemStackTo(stack, inventoryStart, hotbar, false);
            if (!moved) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, original);
        return original;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return slot.container != resultSlots;
    }
}
