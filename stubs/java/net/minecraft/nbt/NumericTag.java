// Stand-in for Minecraft's NumericTag: a number of the NBT tree.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
