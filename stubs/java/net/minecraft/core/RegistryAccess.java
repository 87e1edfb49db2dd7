// Stand-in for Minecraft's RegistryAccess: the registries a level or buffer reaches.
package net.minecraft.core;

public interface RegistryAccess {
}
