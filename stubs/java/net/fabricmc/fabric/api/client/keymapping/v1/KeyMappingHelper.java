// Stand-in for Fabric API's KeyMappingHelper: adds a mod's key mapping to those every client knows.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Accepts repeats; Fabric throws on a mapping registered twice or a reused translation
        // key.
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** The mappings the mods registered, for the client's key handling. */
    public static List<KeyMapping> registered() {
        return List.copyOf(MAPPINGS);
    }
}
