/*
 * Hides the vanilla player list overlay whenever CommunityTab.supported() returns true, by
 * cancelling the overlay's render-state extraction before any of it runs.
 */
package ru.elrirel.client.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.elrirel.client.friends.CommunityTab;

@Mixin(PlayerTabOverlay.class)
public abstract class CommunityTabMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void community(GuiGraphicsExtractor graphics, int width, Scoreboard scoreboard, Objective objective, CallbackInfo ci) {
        // Cancelling at the head skips the whole vanilla method for that call; when the check is
        // false the overlay extracts as usual.
        if (CommunityTab.supported()) ci.cancel();
    }
}
