// Stand-in for Minecraft's model material: a texture id and the sprite loaded for it.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.Identifier;

public record Material(Identifier texture, Material.Sprite sprite) {
    // The loaded sprite: its name and its pixels.
    public record Sprite(Identifier name, SpriteContents contents) {
    }
}
