// Stand-in for Minecraft's LevelHeightAccessor: the lowest and highest block rows of a level.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }
}
