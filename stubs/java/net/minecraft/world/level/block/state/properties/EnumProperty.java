// Stand-in for Minecraft's EnumProperty: a property over (some of) the constants of an enum.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, Class<T> type, List<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, List.of(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, type, List.of(values));
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(T value) {
        // Minecraft takes this name from the constant's getSerializedName(), while this stub
        // lowercases the enum name.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
