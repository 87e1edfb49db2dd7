// Stand-in for Minecraft's RegistryAccess: the registries a level, player or buffer reaches. The stand-in's
// registries are global (BuiltInRegistries), so every access reaches all of them.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The access stand-in code hands out (levels, players, buffers). */
    RegistryAccess GLOBAL = new RegistryAccess() {
    };
}
