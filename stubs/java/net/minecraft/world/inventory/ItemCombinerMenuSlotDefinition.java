// Stand-in for Minecraft's ItemCombinerMenuSlotDefinition: the input slots (with what each accepts) and the
// result slot of a combining menu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public class ItemCombinerMenuSlotDefinition {
    private final List<SlotDefinition> slots;
    private final SlotDefinition resultSlot;

    ItemCombinerMenuSlotDefinition(List<SlotDefinition> slots, SlotDefinition resultSlot) {
        if (slots.isEmpty() || resultSlot == null) throw new IllegalArgumentException("Need input and result slots");
        this.slots = List.copyOf(slots);
        this.resultSlot = resultSlot;
    }

    public static Builder create() {
        return new Builder();
    }

    public List<SlotDefinition> getSlots() {
        return slots;
    }

    public SlotDefinition getResultSlot() {
        return resultSlot;
    }

    public int getNumOfInputSlots() {
        return slots.size();
    }

    public int getResultSlotIndex() {
        return resultSlot.slotIndex();
    }

    public record SlotDefinition(int slotIndex, int x, int y, Predicate<ItemStack> mayPlace) {
    }

    public static class Builder {
        private final List<SlotDefinition> slots = new ArrayList<>();
        private SlotDefinition resultSlot;

        public Builder withSlot(int slotIndex, int x, int y, Predicate<ItemStack> mayPlace) {
            slots.add(new SlotDefinition(slotIndex, x, y, mayPlace));
            return this;
        }

        public Builder withResultSlot(int slotIndex, int x, int y) {
            resultSlot = new SlotDefinition(slotIndex, x, y, stack -> false);
            return this;
        }

        public ItemCombinerMenuSlotDefinition build() {
            return new ItemCombinerMenuSlotDefinition(slots, resultSlot);
        }
    }
}
