// Stand-in for Minecraft's BlockDisplayContext: a key a renderer passes when it asks for a block's model.
package net.minecraft.client.renderer.block.model;

public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
