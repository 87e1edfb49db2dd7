/*
 * Generates a getter for the private originalImage field of SpriteContents, so other code can read
 * the NativeImage a sprite holds.
 */
package ru.elrirel.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    @Accessor("originalImage")
    NativeImage elrirel$image();
}
