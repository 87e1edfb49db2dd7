/*
 * Clears the smithing output when research forbids the recipe that produced it. After
 * SmithingMenu.createResult fills the result slot, ResearchService.allowed is asked about the
 * recipe recorded in the result container, and the slot is emptied on refusal.
 */
package ru.elrirel.mixin;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ItemCombinerMenuSlotDefinition;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.elrirel.research.ResearchService;

@Mixin(SmithingMenu.class)
abstract class ResearchSmithingMixin extends ItemCombinerMenu {
    /**
     * Needed only so the mixin can extend ItemCombinerMenu and compile; extending it gives the
     * handler access to the player and resultSlots fields.
     */
    ResearchSmithingMixin(
        MenuType<?> type,
        int id,
        Inventory inventory,
        ContainerLevelAccess access,
        ItemCombinerMenuSlotDefinition slots
    ) {
        super(type, id, inventory, access, slots);
    }

    @Inject(method = "createResult", at = @At("TAIL"))
    private void elrirel$research(CallbackInfo callback) {
        // Running at TAIL ensures the recorded recipe matches the inputs just evaluated. Only the
        // server-side slot is cleared here; no slot packet is sent as on the crafting grid.
        if (!ResearchService.allowed(player, resultSlots.getRecipeUsed())) {
            resultSlots.setItem(0, ItemStack.EMPTY);
        }
    }
}
