// Stand-in for Minecraft's Property: a named block state property with a finite set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public abstract Collection<T> getPossibleValues();
    public abstract String getName(T value);
    public abstract Optional<T> getValue(String name);
    public Value<T> value(T v) { return new Value<>(this, v); }
    public int getInternalIndex(T v) { int i = 0; for (T t : getPossibleValues()) { if (t.equals(v)) return i; i++; } return -1; }

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", clazz=" + clazz + ", values=" + getPossibleValues() + "}"; }
    @Override public boolean equals(Object o) {
        return this == o || (o instanceof Property<?> p && clazz.equals(p.clazz) && name.equals(p.name) && getPossibleValues().equals(p.getPossibleValues()));
    }
    @Override public int hashCode() { return 31 * (31 * clazz.hashCode() + name.hashCode()) + getPossibleValues().hashCode(); }

    /**
     * Minecraft's Value rejects a value outside the property's possible values with
     * IllegalArgumentException; this stub has no such check.
     */
    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        @Override public String toString() { return property.getName() + "=" + property.getName(value); }
    }
}
