// Stand-in for Minecraft's TextureManager: the textures a client holds, by id.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new LinkedHashMap<>();

    // A texture registered under an id that is taken replaces (and closes) the old one.
    public synchronized void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public synchronized AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    public synchronized void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    public synchronized Set<Identifier> ids() {
        return Set.copyOf(textures.keySet());
    }
}
