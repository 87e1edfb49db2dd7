// Stand-in for Minecraft's VillagerRenderState: a villager's pose for this frame.
package net.minecraft.client.renderer.entity.state;

public class VillagerRenderState extends EntityRenderState {
    public float bodyRot;
    public float headRot;
    public boolean isBaby;
}
