// Stand-in for Minecraft's ClientboundRecipeBookAddPacket: recipes a client's recipe book shows
// (replace: the whole book, sent when the player joins).
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Recipe keys here; Minecraft sends display entries.
 */
public record ClientboundRecipeBookAddPacket(List<ResourceKey<Recipe<?>>> entries, boolean replace)
        implements Packet<ClientGamePacketListener> {
    public ClientboundRecipeBookAddPacket {
        entries = List.copyOf(entries);
    }
}
