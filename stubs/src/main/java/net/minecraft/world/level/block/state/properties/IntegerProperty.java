// Stand-in for Minecraft's IntegerProperty: an integer range block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;
    private final int min;
    private final int max;

    /**
     * Any range is accepted here; Minecraft throws when min is below 0 or max is not greater than
     * min.
     */
    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        this.min = min; this.max = max;
        List<Integer> l = new ArrayList<>();
        for (int i = min; i <= max; i++) l.add(i);
        this.values = List.copyOf(l);
    }
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
    public int getMin() { return min; }
    public int getMax() { return max; }
    @Override public Collection<Integer> getPossibleValues() { return values; }
    @Override public String getName(Integer v) { return v.toString(); }
    @Override public Optional<Integer> getValue(String s) {
        try { int v = Integer.parseInt(s); return v >= min && v <= max ? Optional.of(v) : Optional.empty(); }
        catch (NumberFormatException e) { return Optional.empty(); }
    }
}
