// Stand-in for Minecraft's StateDefinition: the properties of a block and all its possible states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    public interface Factory<O, S> { S create(O owner, Map<Property<?>, Comparable<?>> values); }

    protected StateDefinition(O owner, Factory<O, S> factory, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.propertiesByName = Map.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (var c : combos) for (Comparable<?> v : p.getPossibleValues()) {
                var m = new LinkedHashMap<>(c);
                m.put(p, v);
                next.add(m);
            }
            combos = next;
        }
        List<S> list = new ArrayList<>();
        for (var c : combos) {
            S s = factory.create(owner, c);
            s.definition = this;
            byValues.put(c, s);
            list.add(s);
        }
        this.states = List.copyOf(list);
    }

    S lookup(Map<Property<?>, Comparable<?>> values) { return byValues.get(values); }
    public List<S> getPossibleStates() { return states; }
    public S any() { return states.get(0); }
    public O getOwner() { return owner; }
    public Collection<Property<?>> getProperties() { return propertiesByName.values(); }
    public Property<?> getProperty(String name) { return propertiesByName.get(name); }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }
        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicate names are rejected here; Minecraft's builder also throws when a
                // property has a single possible value or when a name does not match its lowercase
                // pattern.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName() + " on " + owner);
                properties.put(p.getName(), p);
            }
            return this;
        }
        /**
         * The default-state getter is ignored in this stub; Minecraft passes it to the definition
         * to build the state codec.
         */
        public StateDefinition<O, S> create(java.util.function.Function<O, S> defaultGetter, Factory<O, S> factory) { return new StateDefinition<>(owner, factory, properties); }
        public StateDefinition<O, S> create(Factory<O, S> factory) { return new StateDefinition<>(owner, factory, properties); }
    }
}
