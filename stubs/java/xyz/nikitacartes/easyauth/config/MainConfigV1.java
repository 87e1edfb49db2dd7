// Stand-in for EasyAuth's main config (config/EasyAuth/main.json in the server folder).
package xyz.nikitacartes.easyauth.config;

public final class MainConfigV1 {
    /** Move players who have not signed in to worldSpawn, so they cannot see where they are. */
    public boolean hidePlayerCoords = false;
    public WorldSpawn worldSpawn = new WorldSpawn();

    public static final class WorldSpawn {
        public String dimension = "minecraft:overworld";
        public double x;
        public double y = 64;
        public double z;
        public float yaw;
        public float pitch;
    }
}
