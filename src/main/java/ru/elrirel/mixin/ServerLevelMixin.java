package ru.elrirel.mixin;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
abstract class ServerLevelMixin {
    @Inject(method = "isPvpAllowed", at = @At("HEAD"), cancellable = true)
    private void elrirel$dimensionPvp(CallbackInfoReturnable<Boolean> callback) {
        ResourceKey<Level> dimension = ((ServerLevel) (Object) this).dimension();
        if (dimension.equals(Level.OVERWORLD)) callback.setReturnValue(false);
        else if (dimension.equals(Level.NETHER)) callback.setReturnValue(true);
    }
}
