// Stand-in for Minecraft's ItemStackWithSlot: a stack and its slot index, saved as the stack's fields plus "Slot".
package net.minecraft.world;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = Codec.of(new Codec.Encoding<>() {
        public <T> DataResult<T> encode(ItemStackWithSlot input, DynamicOps<T> ops) {
            return ItemStack.CODEC.encodeStart(ops, input.stack()).flatMap(ops::getMap).map(fields -> {
                Map<String, T> all = new LinkedHashMap<>();
                // Slot is written as an int masked to 0..255, so slot 300 is saved as 44;
                // Minecraft writes a byte.
                all.put("Slot", ops.createInt(input.slot() & 0xFF));
                all.putAll(fields);
                return ops.createMap(all);
            });
        }
    }, new Codec.Decoding<>() {
        public <T> DataResult<ItemStackWithSlot> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> {
                T slot = fields.get("Slot");
                if (slot == null) return DataResult.error(() -> "No Slot in " + fields.keySet());
                return ops.getNumberValue(slot).flatMap(number -> ItemStack.CODEC.parse(ops, input)
                        .map(stack -> new ItemStackWithSlot(number.intValue() & 0xFF, stack)));
            });
        }
    });

    public boolean isValidInContainer(int size) {
        return slot >= 0 && slot < size;
    }
}
