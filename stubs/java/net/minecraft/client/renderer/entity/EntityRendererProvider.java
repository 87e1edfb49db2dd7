// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the client's context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    // What a renderer may take from the client when it is made.
    final class Context {
        private final Font font;
        private final BlockModelResolver blockModelResolver;

        public Context(Font font, BlockModelResolver blockModelResolver) {
            this.font = font;
            this.blockModelResolver = blockModelResolver;
        }

        public Font getFont() {
            return font;
        }

        public BlockModelResolver getBlockModelResolver() {
            return blockModelResolver;
        }
    }
}
