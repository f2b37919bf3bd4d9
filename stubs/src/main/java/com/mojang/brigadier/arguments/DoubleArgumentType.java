// Stand-in for Brigadier's DoubleArgumentType: a double argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static DoubleArgumentType doubleArg() { return doubleArg(-Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min) { return doubleArg(min, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }
    public static double getDouble(CommandContext<?> context, String name) { return context.getArgument(name, double.class); }
    public double getMinimum() { return minimum; }
    public double getMaximum() { return maximum; }
    @Override public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double v = reader.readDouble();
        if (v < minimum) { reader.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.doubleTooLow().createWithContext(reader, v, minimum); }
        if (v > maximum) { reader.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.doubleTooHigh().createWithContext(reader, v, maximum); }
        return v;
    }
    @Override public Collection<String> getExamples() { return List.of("0", "1.2", ".5", "-1", "-.5", "-1234.56"); }
    @Override public boolean equals(Object o) { return o instanceof DoubleArgumentType t && t.minimum == minimum && t.maximum == maximum; }
    @Override public int hashCode() { return 31 * Double.hashCode(minimum) + Double.hashCode(maximum); }
    /**
     * Always prints both bounds, while Brigadier's toString leaves out any bound still at its
     * default value.
     */
    @Override public String toString() { return "doubleArg(" + minimum + ", " + maximum + ")"; }
}
