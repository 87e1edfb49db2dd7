// Stand-in for Minecraft's SoundType: the sound set of a block (break, step, place, hit, fall), by name.
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType LADDER = new SoundType("ladder");
    public static final SoundType LANTERN = new SoundType("lantern");
    public static final SoundType SCAFFOLDING = new SoundType("scaffolding");
    public static final SoundType CHAIN = new SoundType("chain");

    /**
     * Only a name is kept here, while Minecraft's SoundType carries volume, pitch and the sound
     * events themselves.
     */
    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "SoundType{" + name + "}";
    }
}
