// Stand-in helper (no game counterpart) for the container components: the codec of stack lists and their
// value equality, both through ItemStack.CODEC.
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.item.ItemStack;

final class ItemStacks {
    static final Codec<ItemStack> CODEC = Codec.lazyInitialized(() -> ItemStack.CODEC);

    private ItemStacks() {
    }

    static List<ItemStack> copy(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::copy).toList();
    }

    static boolean same(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) return false;
        for (int index = 0; index < first.size(); index++) {
            ItemStack a = first.get(index), b = second.get(index);
            if (a.isEmpty() != b.isEmpty()) return false;
            if (!a.isEmpty() && !CODEC.encodeStart(JsonOps.INSTANCE, a).getOrThrow().equals(CODEC.encodeStart(JsonOps.INSTANCE, b).getOrThrow()))
                return false;
        }
        return true;
    }

    static int hash(List<ItemStack> stacks) {
        return stacks.stream().mapToInt(stack -> stack.isEmpty() ? 0 : CODEC.encodeStart(JsonOps.INSTANCE, stack).getOrThrow().hashCode()).sum();
    }
}
