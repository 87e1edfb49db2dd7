// Stand-in for Minecraft's AbstractContainerMenu: the slots of a menu, the stack on the cursor, clicks on
// slots and buttons, and the synced data; broadcastChanges reports what changed to listeners and the client.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int QUICKCRAFT_TYPE_CHARITABLE = 0;
    public static final int QUICKCRAFT_TYPE_GREEDY = 1;
    public static final int QUICKCRAFT_TYPE_CLONE = 2;
    public static final int QUICKCRAFT_HEADER_START = 0;
    public static final int QUICKCRAFT_HEADER_CONTINUE = 1;
    public static final int QUICKCRAFT_HEADER_END = 2;
    // Upper bound of repeated quick moves from one shift-click (crafting a result slot again and again).
    private static final int MAX_QUICK_MOVES = 1024;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();
    private final Set<Slot> quickcraftSlots = new LinkedHashSet<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;
    private int stateId;
    private int quickcraftType = -1;
    private int quickcraftStatus;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    // Slots and data

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    // The 27 inventory slots in three rows, then the hotbar 58 pixels lower.
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        remoteDataSlots.add(0);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public boolean isValidSlotIndex(int index) {
        return index == -1 || index == SLOT_CLICKED_OUTSIDE || index >= 0 && index < slots.size();
    }

    public List<ItemStack> getItems() {
        List<ItemStack> items = new ArrayList<>(slots.size());
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    // Synchronisation with listeners and the client

    public void addSlotListener(ContainerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            broadcastChanges();
        }
    }

    public void removeSlotListener(ContainerListener listener) {
        listeners.remove(listener);
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    // Sends every slot, the cursor and the data to the client as they are now.
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, slots.get(i).getItem().copy());
        remoteCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < dataSlots.size(); i++) {
            data[i] = dataSlots.get(i).get();
            remoteDataSlots.set(i, data[i]);
        }
        if (synchronizer != null) {
            synchronizer.sendInitialData(this, Collections.unmodifiableList(new ArrayList<>(remoteSlots)), remoteCarried.copy(), data);
        }
    }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), current)) {
                lastSlots.set(i, current.copy());
                for (ContainerListener listener : listeners) listener.slotChanged(this, i, current);
            }
            synchronizeSlotToRemote(i, current);
        }
        synchronizeCarriedToRemote();
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            int value = slot.get();
            if (slot.checkAndClearUpdateFlag()) {
                for (ContainerListener listener : listeners) listener.dataChanged(this, i, value);
            }
            if (remoteDataSlots.get(i) != value) {
                remoteDataSlots.set(i, value);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    public void broadcastFullState() {
        for (int i = 0; i < slots.size(); i++) lastSlots.set(i, slots.get(i).getItem().copy());
        sendAllDataToRemote();
    }

    private void synchronizeSlotToRemote(int index, ItemStack current) {
        if (ItemStack.matches(remoteSlots.get(index), current)) return;
        remoteSlots.set(index, current.copy());
        if (synchronizer != null) synchronizer.sendSlotChange(this, index, current.copy());
    }

    private void synchronizeCarriedToRemote() {
        if (ItemStack.matches(remoteCarried, carried)) return;
        remoteCarried = carried.copy();
        if (synchronizer != null) synchronizer.sendCarriedChange(this, remoteCarried.copy());
    }

    // What the client is known to show in a slot (after a packet sent by hand).
    public void setRemoteSlot(int index, ItemStack stack) {
        remoteSlots.set(index, stack.copy());
    }

    public void setRemoteCarried(ItemStack stack) {
        remoteCarried = stack.copy();
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    // Client side: the values the server sent.
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) slots.get(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    // Behaviour the menus define

    // A button of the menu's screen; true when the menu did something.
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    // Shift-click on a slot: moves its stack elsewhere; returns a copy of what was there, or EMPTY if nothing moved.
    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    // The menu is closed: the cursor stack goes back to the player.
    public void removed(Player player) {
        // This also runs on the client here, where Minecraft gives the cursor stack back only for
        // a server player.
        if (!carried.isEmpty()) {
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(carried);
            else drop(player, carried);
            carried = ItemStack.EMPTY;
        }
    }

    // Gives the items of a container back to the player (dropping what does not fit).
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (stack.isEmpty()) continue;
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(stack);
            else drop(player, stack);
        }
    }

    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    // Clicks

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        try {
            doClick(slotId, button, input, player);
        } catch (RuntimeException error) {
            // Failures become an IllegalStateException, where Minecraft raises a crash report with
            // the menu, slot and click details.
            throw new IllegalStateException("Container click failed: menu " + containerId + ", slot " + slotId
                    + ", button " + button + ", " + input, error);
        }
    }

    private void doClick(int slotId, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_CRAFT) {
            quickCraft(slotId, button, player);
            return;
        }
        if (quickcraftStatus != 0) {
            resetQuickCraft();
            return;
        }
        switch (input) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> quickMove(slotId, player);
            case SWAP -> swap(slotId, button, player);
            case CLONE -> {
                if (player.isCreative() && carried.isEmpty() && slotId >= 0 && slots.get(slotId).hasItem()) {
                    ItemStack stack = slots.get(slotId).getItem();
                    setCarried(stack.copyWithCount(stack.getMaxStackSize()));
                }
            }
            case THROW -> {
                if (carried.isEmpty() && slotId >= 0) {
                    Slot slot = slots.get(slotId);
                    int amount = button == 0 ? 1 : slot.getItem().getCount();
                    drop(player, slot.safeTake(amount, Integer.MAX_VALUE, player));
                }
            }
            case PICKUP_ALL -> pickupAll(slotId, button, player);
            default -> {
            }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (button != 0 && button != 1) return;
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) drop(player, button == 0 ? carried.copyAndClear() : carried.split(1));
            if (carried.isEmpty()) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        // Items with their own click behaviour, such as bundles, never get to handle the click
        // here, unlike in Minecraft.
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                slot.tryRemove(amount, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    setCarried(taken);
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack held = carried;
                    setCarried(inSlot);
                    slot.setByPlayer(held);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                // A slot that only gives (a result): add what it has to the cursor if all of it fits.
                int room = carried.getMaxStackSize() - carried.getCount();
                if (room >= inSlot.getCount()) {
                    slot.tryRemove(inSlot.getCount(), room, player).ifPresent(taken -> {
                        carried.grow(taken.getCount());
                        slot.onTake(player, taken);
                    });
                }
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
        slot.setChanged();
    }

    private void quickMove(int slotId, Player player) {
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        if (!slot.mayPickup(player)) return;
        ItemStack moved = quickMoveStack(player, slotId);
        for (int i = 1; i < MAX_QUICK_MOVES && !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); i++) {
            moved = quickMoveStack(player, slotId);
        }
    }

    private void swap(int slotId, int button, Player player) {
        if (slotId < 0 || !(button >= 0 && button < Inventory.SELECTION_SIZE || button == Inventory.SLOT_OFFHAND)) return;
        Inventory inventory = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack source = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (source.isEmpty() && inSlot.isEmpty()) return;
        if (source.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(button, inSlot);
                slot.set(ItemStack.EMPTY);
                slot.onTake(player, inSlot);
            }
        } else if (inSlot.isEmpty()) {
            if (slot.mayPlace(source)) {
                int max = slot.getMaxStackSize(source);
                if (source.getCount() > max) {
                    slot.setByPlayer(source.split(max));
                } else {
                    inventory.setItem(button, ItemStack.EMPTY);
                    slot.setByPlayer(source);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(source)) {
            int max = slot.getMaxStackSize(source);
            if (source.getCount() > max) {
                slot.setByPlayer(source.split(max));
                slot.onTake(player, inSlot);
                inventory.placeItemBackInInventory(inSlot);
            } else {
                inventory.setItem(button, inSlot);
                slot.setByPlayer(source);
                slot.onTake(player, inSlot);
            }
        }
    }

    private void pickupAll(int slotId, int button, Player player) {
        if (slotId < 0 || carried.isEmpty()) return;
        Slot clicked = slots.get(slotId);
        if (clicked.hasItem() && clicked.mayPickup(player)) return;
        int start = button == 0 ? 0 : slots.size() - 1;
        int step = button == 0 ? 1 : -1;
        // First partial stacks, then full ones.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                Slot slot = slots.get(i);
                ItemStack stack = slot.getItem();
                if (!slot.hasItem() || !canItemQuickReplace(slot, carried, true) || !slot.mayPickup(player)
                        || !canTakeItemForPickAll(carried, slot)) continue;
                if (pass == 0 && stack.getCount() == stack.getMaxStackSize()) continue;
                ItemStack taken = slot.safeTake(stack.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
    }

    // Dragging: header 0 starts (type in bits 2-3), 1 adds the slot, 2 spreads the cursor stack over the slots.
    private void quickCraft(int slotId, int button, Player player) {
        int previous = quickcraftStatus;
        quickcraftStatus = button & 3;
        int type = button >> 2 & 3;
        if ((previous != 1 || quickcraftStatus != 2) && previous != quickcraftStatus) {
            resetQuickCraft();
            return;
        }
        if (carried.isEmpty()) {
            resetQuickCraft();
            return;
        }
        if (quickcraftStatus == QUICKCRAFT_HEADER_START) {
            quickcraftType = type;
            if (type == QUICKCRAFT_TYPE_CLONE && !player.isCreative() || type > QUICKCRAFT_TYPE_CLONE) {
                resetQuickCraft();
                return;
            }
            quickcraftStatus = 1;
            quickcraftSlots.clear();
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_CONTINUE) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            if (canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                    && (quickcraftType == QUICKCRAFT_TYPE_CLONE || carried.getCount() > quickcraftSlots.size())
                    && canDragTo(slot)) {
                quickcraftSlots.add(slot);
            }
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_END) {
            if (quickcraftSlots.size() == 1) {
                int only = quickcraftSlots.iterator().next().index;
                int pickupButton = quickcraftType == QUICKCRAFT_TYPE_GREEDY ? 1 : 0;
                resetQuickCraft();
                pickup(only, pickupButton, player);
                return;
            }
            if (!quickcraftSlots.isEmpty()) {
                ItemStack source = carried.copy();
                int left = carried.getCount();
                for (Slot slot : quickcraftSlots) {
                    // Only the item match is checked again; Minecraft rechecks at the end that
                    // each slot still accepts the stack and that enough items remain for every
                    // slot.
                    if (slot.hasItem() && !ItemStack.isSameItemSameComponents(slot.getItem(), carried)) continue;
                    int already = slot.hasItem() ? slot.getItem().getCount() : 0;
                    int max = Math.min(source.getMaxStackSize(), slot.getMaxStackSize(source));
                    int placed = Math.min(getQuickCraftPlaceCount(quickcraftSlots, quickcraftType, source) + already, max);
                    left -= placed - already;
                    slot.setByPlayer(source.copyWithCount(placed));
                }
                source.setCount(left);
                setCarried(quickcraftType == QUICKCRAFT_TYPE_CLONE ? carried : source.isEmpty() ? ItemStack.EMPTY : source);
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    protected void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    public static int getQuickCraftPlaceCount(Set<Slot> slots, int type, ItemStack stack) {
        return switch (type) {
            case QUICKCRAFT_TYPE_CHARITABLE -> Math.floorDiv(stack.getCount(), slots.size());
            case QUICKCRAFT_TYPE_GREEDY -> 1;
            case QUICKCRAFT_TYPE_CLONE -> stack.getMaxStackSize();
            default -> stack.getCount();
        };
    }

    // Whether the slot is empty or holds the same kind of stack with room (stackSizeMatters: counts too).
    public static boolean canItemQuickReplace(Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    // Moves the stack into the slots [start, end): first onto equal stacks, then into empty slots.
    // Returns true if anything moved; the stack shrinks by what moved.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = backwards ? end - 1 : start; !stack.isEmpty() && (backwards ? i >= start : i < end); i += backwards ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (target.isEmpty() || !ItemStack.isSameItemSameComponents(stack, target)) continue;
                int max = slot.getMaxStackSize(target);
                int room = max - target.getCount();
                if (room <= 0) continue;
                int amount = Math.min(room, stack.getCount());
                stack.shrink(amount);
                target.grow(amount);
                slot.setChanged();
                moved = true;
            }
        }
        // Keeps filling empty slots until the stack is gone, where Minecraft places into the first
        // empty slot that accepts it and stops.
        for (int i = backwards ? end - 1 : start; !stack.isEmpty() && (backwards ? i >= start : i < end); i += backwards ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            int amount = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
            slot.setByPlayer(stack.split(amount));
            moved = true;
        }
        return moved;
    }

    // Drops a stack in front of the player as an item entity.
    protected static void drop(Player player, ItemStack stack) {
        if (stack.isEmpty() || player.level().isClientSide()) return;
        // The item appears at the player with no throw motion or pickup delay, where Minecraft's
        // player drop throws it forward and sets a delay.
        player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY() + 1.3, player.getZ(), stack));
    }
}
