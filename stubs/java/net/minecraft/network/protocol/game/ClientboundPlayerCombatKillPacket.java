// Stand-in for Minecraft's ClientboundPlayerCombatKillPacket: tells a client its player died (and how).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * No player id here, unlike Minecraft's packet.
 */
public record ClientboundPlayerCombatKillPacket(Component message) implements Packet<ClientGamePacketListener> {
}
