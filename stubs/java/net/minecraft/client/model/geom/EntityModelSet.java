// Stand-in for Minecraft's EntityModelSet: the client's baked entity models (none are loaded; widgets take it as is).
package net.minecraft.client.model.geom;

public final class EntityModelSet {
}
