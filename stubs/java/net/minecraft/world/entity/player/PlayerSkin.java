// Stand-in for Minecraft's PlayerSkin: the textures and arm model a client draws a player with.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
                         PlayerModelType model, boolean secure) {
    // A skin that did not come signed from the account service.
    public static PlayerSkin insecure(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
                                      PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }
}
