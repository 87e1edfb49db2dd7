// Stand-in for Minecraft's EntityRenderState: what an entity renderer knows about its entity this frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.LightCoords;
import net.minecraft.network.chat.Component;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float boundingBoxHeight;
    public int lightCoords = LightCoords.FULL_BRIGHT;
    public int outlineColor;
    public Component nameTag;
}
