// Stand-in for Minecraft's LevelResource: a named place inside the world folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
