// Stand-in for Minecraft's LocalPlayer: the player of a client. Messages go to the client's chat and overlay;
// closing a menu tells the server and goes back to the game; it rides the client level's copy of what its player rides.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    public final ClientPacketListener connection;
    private boolean creative;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public boolean isCreative() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    @Override
    public void sendSystemMessage(Component message) {
        minecraft.gui.hud.getChat().addMessage(message);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        minecraft.gui.hud.setOverlayMessage(message);
    }

    // Tells the server the menu was closed, then closes it here.
    @Override
    public void closeContainer() {
        connection.send(new ClientPacketListener.ContainerClose(containerMenu.containerId));
        clientSideCloseContainer();
    }

    // Asks the server to bring the dead player back (the death screen's button).
    public void respawn() {
        connection.send(new ClientPacketListener.PerformRespawn());
    }

    // The menu is closed without telling the server (the server closed it): back to the game, no screen.
    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.gui.setScreen(null);
    }
}
