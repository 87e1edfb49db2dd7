// Stand-in for Minecraft's AbstractTexture: a texture the client holds (no GPU copy is made).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
