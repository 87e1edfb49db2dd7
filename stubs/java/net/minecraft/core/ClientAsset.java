// Stand-in for Minecraft's ClientAsset: an asset the client loads by id (a texture here).
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }
}
