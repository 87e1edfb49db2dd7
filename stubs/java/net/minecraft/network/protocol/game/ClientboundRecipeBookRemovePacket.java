// Stand-in for Minecraft's ClientboundRecipeBookRemovePacket: recipes a client's recipe book no longer shows.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Recipe keys here; Minecraft sends display ids.
 */
public record ClientboundRecipeBookRemovePacket(List<ResourceKey<Recipe<?>>> entries)
        implements Packet<ClientGamePacketListener> {
    public ClientboundRecipeBookRemovePacket {
        entries = List.copyOf(entries);
    }
}
