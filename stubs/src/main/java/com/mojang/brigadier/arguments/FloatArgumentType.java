// Stand-in for Brigadier's FloatArgumentType: a float argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static FloatArgumentType floatArg() { return floatArg(-Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min) { return floatArg(min, Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }
    public static float getFloat(CommandContext<?> context, String name) { return context.getArgument(name, float.class); }
    public float getMinimum() { return minimum; }
    public float getMaximum() { return maximum; }
    @Override public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float v = reader.readFloat();
        if (v < minimum) { reader.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.floatTooLow().createWithContext(reader, v, minimum); }
        if (v > maximum) { reader.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.floatTooHigh().createWithContext(reader, v, maximum); }
        return v;
    }
    @Override public Collection<String> getExamples() { return List.of("0", "1.2", ".5", "-1", "-.5", "-1234.56"); }
    @Override public boolean equals(Object o) { return o instanceof FloatArgumentType t && t.minimum == minimum && t.maximum == maximum; }
    @Override public int hashCode() { return 31 * Float.hashCode(minimum) + Float.hashCode(maximum); }
    /**
     * Always prints both bounds, while Brigadier's toString leaves out any bound still at its
     * default value.
     */
    @Override public String toString() { return "floatArg(" + minimum + ", " + maximum + ")"; }
}
