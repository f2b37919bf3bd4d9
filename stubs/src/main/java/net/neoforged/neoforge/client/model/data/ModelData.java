// Stand-in for NeoForge's ModelData: extra data handed to block models (empty here).
package net.neoforged.neoforge.client.model.data;

import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<Object, Object> properties;

    private ModelData(Map<Object, Object> properties) {
        this.properties = properties;
    }

    public boolean has(Object property) {
        return properties.containsKey(property);
    }

    public static ModelData.Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<Object, Object> properties = new java.util.HashMap<>();

        /**
         * Stores any key and value unchecked; NeoForge takes a ModelProperty and tests the value
         * against it.
         */
        public <T> Builder with(Object property, T value) {
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(Map.copyOf(properties));
        }
    }
}
