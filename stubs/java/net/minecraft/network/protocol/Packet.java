// Stand-in for Minecraft's Packet: a message sent over a connection to the side that listens with T.
package net.minecraft.network.protocol;

/**
 * Empty here; Minecraft's Packet declares type and handle.
 */
public interface Packet<T> {
}
