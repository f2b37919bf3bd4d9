// Stand-in for Minecraft's StateHolder: an owner plus one value per property; setValue returns the sibling state.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    StateDefinition<O, ?> definition;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public <T extends Comparable<T>> boolean hasProperty(Property<T> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return (T) v;
    }
    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> p) { return hasProperty(p) ? Optional.of(getValue(p)) : Optional.empty(); }
    public <T extends Comparable<T>> T getValueOrElse(Property<T> p, T fallback) { return hasProperty(p) ? getValue(p) : fallback; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> p, V value) {
        Comparable<?> cur = values.get(p);
        if (cur == null) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (cur.equals(value)) return (S) this;
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner + ", it is not an allowed value");
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, value);
        // Unlike Minecraft, which takes the new state from a precomputed table of neighbour
        // states, this stub copies the value map, swaps in the new value and asks
        // definition.lookup; definition starts null, so it must be set before any setValue that
        // changes a value.
        return (S) definition.lookup(m);
    }
    public <T extends Comparable<T>, V extends T> S trySetValue(Property<T> p, V value) { return hasProperty(p) ? setValue(p, value) : (S) (Object) this; }
    public <T extends Comparable<T>> S cycle(Property<T> p) {
        java.util.List<T> vals = new java.util.ArrayList<>(p.getPossibleValues());
        int i = vals.indexOf(getValue(p));
        return setValue(p, vals.get((i + 1) % vals.size()));
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) sb.append('[').append(values.entrySet().stream().map(StateHolder::entry).collect(Collectors.joining(","))).append(']');
        return sb.toString();
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String entry(Map.Entry<Property<?>, Comparable<?>> e) { return e.getKey().getName() + "=" + ((Property) e.getKey()).getName(e.getValue()); }
}
