// Stand-in for Minecraft's FeatureFlagSet: a set of named feature flags (which content a world enables).
package net.minecraft.world.flag;

import java.util.Set;
import java.util.TreeSet;

public final class FeatureFlagSet {
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    public static FeatureFlagSet of(String... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }

    public boolean contains(String flag) {
        return flags.contains(flag);
    }

    public boolean isSubsetOf(FeatureFlagSet other) {
        return other.flags.containsAll(flags);
    }

    public FeatureFlagSet join(FeatureFlagSet other) {
        // Joins any two sets, where Minecraft throws if they come from different flag universes.
        Set<String> joined = new TreeSet<>(flags);
        joined.addAll(other.flags);
        return new FeatureFlagSet(joined);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FeatureFlagSet set && flags.equals(set.flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }

    @Override
    public String toString() {
        return new TreeSet<>(flags).toString();
    }
}
