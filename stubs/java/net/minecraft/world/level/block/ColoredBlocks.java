// Part of the block stand-in: a block in its dye colours (only the colours the mod uses).
package net.minecraft.world.level.block;

public record ColoredBlocks(Block green) {
}
