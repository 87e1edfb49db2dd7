// Stand-in for Minecraft's Property: a named block state property with a fixed list of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * Equality is identity here, where Minecraft compares name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    // All values in their order; the first is the value of StateDefinition.any().
    public abstract List<T> getPossibleValues();

    // The saved name of a value, e.g. "north" or "3".
    public abstract String getName(T value);

    public Optional<T> getValue(String name) {
        for (T value : getPossibleValues()) {
            if (getName(value).equals(name)) return Optional.of(value);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
