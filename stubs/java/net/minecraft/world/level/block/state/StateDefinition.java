// Stand-in for Minecraft's StateDefinition: the properties of an owner (a block or a fluid) and its states.
// States are made on demand and kept canonical: one instance per combination of values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    // Makes the state of an owner with the given (immutable, ordered) values.
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    private final O owner;
    private final Factory<O, S> factory;
    private final Map<String, Property<?>> properties;
    /**
     * This stub fills the map lazily, one combination at a time, whereas Minecraft builds every
     * state when the definition is created.
     */
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new ConcurrentHashMap<>();

    private StateDefinition(O owner, Factory<O, S> factory, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.factory = factory;
        this.properties = Collections.unmodifiableMap(properties);
    }

    public O getOwner() {
        return owner;
    }

    public Collection<Property<?>> getProperties() {
        return properties.values();
    }

    // The property with that name, or null.
    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    // The state with the first value of every property.
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) values.put(property, property.getPossibleValues().getFirst());
        return state(values);
    }

    // The canonical state for a full set of values.
    public S state(Map<Property<?>, Comparable<?>> values) {
        if (!values.keySet().equals(new java.util.HashSet<>(properties.values())))
            throw new IllegalArgumentException("Values " + values + " do not match the properties of " + owner);
        Map<Property<?>, Comparable<?>> ordered = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) {
            Comparable<?> value = values.get(property);
            if (!property.getPossibleValues().contains(value))
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            ordered.put(property, value);
        }
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(ordered);
        return states.computeIfAbsent(key, k -> factory.create(owner, k));
    }

    // Every state, property values varying in order.
    public List<S> getPossibleStates() {
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(partial);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combinations = next;
        }
        return combinations.stream().map(this::state).toList();
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicate names are rejected here, whereas Minecraft also rejects invalid
                // names and properties with fewer than two values.
                if (properties.containsKey(property.getName()))
                    throw new IllegalArgumentException(owner + " already has property " + property.getName());
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, factory, new LinkedHashMap<>(properties));
        }
    }
}
