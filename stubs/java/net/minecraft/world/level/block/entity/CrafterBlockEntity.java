// Stand-in for Minecraft's CrafterBlockEntity: the nine slots (3x3) of a crafter, a container whose menu a player opens.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class CrafterBlockEntity extends BlockEntity implements Container, MenuProvider {
    public static final int CONTAINER_SIZE = 9;
    /**
     * Unlike Minecraft's crafter, no slot can be disabled here and no triggered state is kept.
     */
    private final List<ItemStack> items = new ArrayList<>(java.util.Collections.nCopies(CONTAINER_SIZE, ItemStack.EMPTY));

    public CrafterBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CRAFTER, pos, state);
    }

    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack taken = items.get(slot).split(count);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return items.set(slot, ItemStack.EMPTY);
    }

    @Override
    public void clearContent() {
        java.util.Collections.fill(items, ItemStack.EMPTY);
    }

    @Override
    public Component getDisplayName() {
        // This stub gives a fixed literal name, whereas Minecraft uses a translatable container
        // name.
        return Component.literal("Крафтер");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new CrafterMenu(containerId, inventory, this);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    public CraftingInput asCraftInput() {
        return CraftingInput.of(3, 3, items);
    }

    // Takes one item from every filled slot (after a craft).
    public void consumeOneOfEach() {
        for (ItemStack stack : items) if (!stack.isEmpty()) stack.shrink(1);
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Each stack is stored under its own slot key, not in the single item list with slot
        // indices that Minecraft writes.
        for (int slot = 0; slot < CONTAINER_SIZE; slot++) {
            if (!items.get(slot).isEmpty()) output.store("slot_" + slot, ItemStack.CODEC, items.get(slot));
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        for (int slot = 0; slot < CONTAINER_SIZE; slot++) {
            items.set(slot, input.read("slot_" + slot, ItemStack.CODEC).orElse(ItemStack.EMPTY));
        }
    }
}
