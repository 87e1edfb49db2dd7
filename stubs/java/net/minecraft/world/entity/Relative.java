// Stand-in for Minecraft's Relative: which coordinates of a teleport are relative to the current ones.
package net.minecraft.world.entity;

/**
 * Minecraft also has the delta and rotate-delta flags; this stub lacks them.
 */
public enum Relative {
    X, Y, Z, Y_ROT, X_ROT
}
