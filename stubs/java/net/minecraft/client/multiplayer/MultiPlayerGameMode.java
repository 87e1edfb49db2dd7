// Stand-in for Minecraft's MultiPlayerGameMode: the player's actions that go to the server through the connection.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    // A click on a button of the open menu: the server runs the menu's clickMenuButton.
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(new ClientPacketListener.ContainerButtonClick(containerId, buttonId));
    }
}
