// Stand-in for Minecraft's ClientGamePacketListener: the client side of the game connection.
package net.minecraft.network.protocol.game;

/**
 * No handlers here, unlike Minecraft's listener.
 */
public interface ClientGamePacketListener {
}
