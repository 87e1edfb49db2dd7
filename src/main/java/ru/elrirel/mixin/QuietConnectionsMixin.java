/*
 * Suppresses the server-wide join and leave announcements. PlayerList.broadcastSystemMessage is
 * cancelled when the message is a translatable component carrying one of the vanilla joined,
 * renamed-joined or left keys; every other system message goes out unchanged.
 */
package ru.elrirel.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
public abstract class QuietConnectionsMixin {
    @Inject(
        method = "broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void quietConnections(Component message, boolean overlay, CallbackInfo callback) {
        // Only translatable messages are inspected, so a literal message is never matched even if
        // its text reads like a join notice.
        if (message.getContents() instanceof TranslatableContents text) {
            switch (text.getKey()) {
                case "multiplayer.player.joined", "multiplayer.player.joined.renamed",
                     "multiplayer.player.left" -> callback.cancel();
                default -> {
                }
            }
        }
    }
}
