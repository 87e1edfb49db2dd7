// Stand-in for Minecraft's AttributeSupplier: the base attribute values of a kind of living entity, by attribute id.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AttributeSupplier {
    /**
     * Keyed by plain string ids, whereas the game keys attributes by attribute holders.
     */
    private final Map<String, Double> values;

    private AttributeSupplier(Map<String, Double> values) {
        this.values = Map.copyOf(values);
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasAttribute(String id) {
        return values.containsKey(id);
    }

    public double getBaseValue(String id) {
        Double value = values.get(id);
        if (value == null) {
            throw new IllegalArgumentException("Attribute " + id + " is not set");
        }
        return value;
    }

    public Map<String, Double> values() {
        return values;
    }

    public static final class Builder {
        private final Map<String, Double> values = new LinkedHashMap<>();

        public Builder add(String id, double value) {
            values.put(id, value);
            return this;
        }

        public Builder combine(Builder other) {
            values.putAll(other.values);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(values);
        }
    }
}
