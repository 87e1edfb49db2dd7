// Stand-in for Minecraft's CommandBuildContext: what command arguments may look up while the tree is built.
package net.minecraft.commands;

public interface CommandBuildContext {
}
