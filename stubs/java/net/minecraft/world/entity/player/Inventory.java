// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 the hotbar), armor in 36-39 (feet, legs,
// chest, head) and the off hand in 40, plus the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_ARMOR_FEET = 36;
    public static final int SLOT_ARMOR_HEAD = 39;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    private static final int EQUIPMENT_SIZE = 5;

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    private final List<ItemStack> equipment = new ArrayList<>(Collections.nCopies(EQUIPMENT_SIZE, ItemStack.EMPTY));
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public static int getSelectionSize() {
        return SELECTION_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) throw new IllegalArgumentException("Invalid selected slot " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public ItemStack setSelectedItem(ItemStack stack) {
        return items.set(selected, stack);
    }

    // The 36 main slots (the list itself).
    public List<ItemStack> getNonEquipmentItems() {
        return items;
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + EQUIPMENT_SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        for (ItemStack stack : equipment) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        if (slot >= INVENTORY_SIZE && slot < INVENTORY_SIZE + EQUIPMENT_SIZE) return equipment.get(slot - INVENTORY_SIZE);
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot >= INVENTORY_SIZE && slot < INVENTORY_SIZE + EQUIPMENT_SIZE) equipment.set(slot - INVENTORY_SIZE, stack);
        else return;
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        else setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, ItemStack.EMPTY);
        else if (slot >= INVENTORY_SIZE && slot < INVENTORY_SIZE + EQUIPMENT_SIZE) equipment.set(slot - INVENTORY_SIZE, ItemStack.EMPTY);
        return stack;
    }

    // Removes this exact stack object wherever it is.
    public void removeItem(ItemStack stack) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (getItem(slot) == stack) {
                setItem(slot, ItemStack.EMPTY);
                return;
            }
        }
    }

    // The first empty main slot, or -1.
    public int getFreeSlot() {
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) if (items.get(slot).isEmpty()) return slot;
        return NOT_FOUND_INDEX;
    }

    // A slot holding the same kind of stack with room left (the selected one, the off hand, then in order), or -1.
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            if (hasRemainingSpaceForItem(items.get(slot), stack)) return slot;
        }
        return NOT_FOUND_INDEX;
    }

    private boolean hasRemainingSpaceForItem(ItemStack existing, ItemStack stack) {
        return !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) && existing.isStackable()
                && existing.getCount() < getMaxStackSize(existing);
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            ItemStack existing = items.get(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(stack, existing)) return slot;
        }
        return NOT_FOUND_INDEX;
    }

    // Adds the stack to the main slots (onto equal stacks first); the stack shrinks by what was taken.
    // True when all of it was taken.
    public boolean add(ItemStack stack) {
        // Returns true only when the whole stack fit, where Minecraft returns true once any of it
        // moved; Minecraft also clears a stack that cannot be placed in creative mode and reports
        // success.
        return add(NOT_FOUND_INDEX, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            // An occupied target slot refuses the stack even when it holds the same item, where
            // Minecraft tops that slot up.
            if (!getItem(slot).isEmpty()) return false;
            setItem(slot, stack.copyAndClear());
            return true;
        }
        while (!stack.isEmpty()) {
            int target = stack.isStackable() ? getSlotWithRemainingSpace(stack) : NOT_FOUND_INDEX;
            if (target == NOT_FOUND_INDEX) {
                target = getFreeSlot();
                if (target == NOT_FOUND_INDEX) break;
                setItem(target, stack.split(getMaxStackSize(stack)));
                continue;
            }
            ItemStack existing = getItem(target);
            int moved = Math.min(stack.getCount(), getMaxStackSize(existing) - existing.getCount());
            existing.grow(moved);
            stack.shrink(moved);
            setChanged();
        }
        return stack.isEmpty();
    }

    // Puts the stack into the inventory; what does not fit is dropped at the player.
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty() && !player.level().isClientSide()) {
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY() + 1.3, player.getZ(), stack.copyAndClear()));
        }
    }

    public boolean contains(ItemStack stack) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack existing = getItem(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) return true;
        }
        return false;
    }

    // Copies all slots and the selection from another inventory.
    public void replaceWith(Inventory other) {
        for (int slot = 0; slot < getContainerSize(); slot++) setItem(slot, other.getItem(slot));
        selected = other.selected;
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the owning player, while alive, may use it; Minecraft also accepts another player
        // within reach of the owner.
        return player == this.player && player.isAlive();
    }

    @Override
    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
        Collections.fill(equipment, ItemStack.EMPTY);
        setChanged();
    }

    // Saves the 36 main slots, as the "Inventory" list of the player's data.
    public void save(ValueOutput.TypedOutputList<ItemStackWithSlot> output) {
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.isEmpty()) output.add(new ItemStackWithSlot(slot, stack));
        }
    }

    public void load(ValueInput.TypedInputList<ItemStackWithSlot> input) {
        Collections.fill(items, ItemStack.EMPTY);
        for (ItemStackWithSlot entry : input) {
            if (entry.isValidInContainer(INVENTORY_SIZE)) items.set(entry.slot(), entry.stack());
        }
        setChanged();
    }

    // Armor and off hand, saved apart from the main slots (slot numbers 36-40).
    public void saveEquipment(ValueOutput.TypedOutputList<ItemStackWithSlot> output) {
        for (int i = 0; i < EQUIPMENT_SIZE; i++) {
            ItemStack stack = equipment.get(i);
            if (!stack.isEmpty()) output.add(new ItemStackWithSlot(INVENTORY_SIZE + i, stack));
        }
    }

    public void loadEquipment(ValueInput.TypedInputList<ItemStackWithSlot> input) {
        Collections.fill(equipment, ItemStack.EMPTY);
        for (ItemStackWithSlot entry : input) {
            int index = entry.slot() - INVENTORY_SIZE;
            if (index >= 0 && index < EQUIPMENT_SIZE) equipment.set(index, entry.stack());
        }
        setChanged();
    }
}
