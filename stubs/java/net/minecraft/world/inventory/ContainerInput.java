// Stand-in for Minecraft's ContainerInput: the kind of a click in a menu.
package net.minecraft.world.inventory;

public enum ContainerInput {
    // Left (button 0) or right (button 1) click: pick up, put down or swap with the carried stack.
    PICKUP,
    // Shift-click: the menu's quickMoveStack.
    QUICK_MOVE,
    // Number key (button 0-8 = hotbar slot, 40 = off hand): swap with that slot.
    SWAP,
    // Middle click in creative: a full stack on the cursor.
    CLONE,
    // Drop key: button 0 one item, 1 the whole stack.
    THROW,
    // Dragging over slots: start, add slot, end (see AbstractContainerMenu).
    QUICK_CRAFT,
    // Double click: gather matching items onto the cursor.
    PICKUP_ALL
}
