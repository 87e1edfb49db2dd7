// Stand-in for Minecraft's FeatureFlags: the feature sets (the stand-in world enables only vanilla).
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of("minecraft:vanilla");
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;

    private FeatureFlags() {
    }
}
