// Stand-in for Minecraft's PathComputationType: the kind of mob path a block is checked for.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR
}
