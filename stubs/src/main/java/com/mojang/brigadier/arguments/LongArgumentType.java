// Stand-in for Brigadier's LongArgumentType: a long argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static LongArgumentType longArg() { return longArg(Long.MIN_VALUE); }
    public static LongArgumentType longArg(long min) { return longArg(min, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }
    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, long.class); }
    public long getMinimum() { return minimum; }
    public long getMaximum() { return maximum; }
    @Override public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long v = reader.readLong();
        if (v < minimum) { reader.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.longTooLow().createWithContext(reader, v, minimum); }
        if (v > maximum) { reader.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.longTooHigh().createWithContext(reader, v, maximum); }
        return v;
    }
    @Override public Collection<String> getExamples() { return List.of("0", "123", "-123"); }
    @Override public boolean equals(Object o) { return o instanceof LongArgumentType t && t.minimum == minimum && t.maximum == maximum; }
    @Override public int hashCode() { return 31 * Long.hashCode(minimum) + Long.hashCode(maximum); }
    /**
     * Always prints both bounds, while Brigadier's toString leaves out any bound still at its
     * default value.
     */
    @Override public String toString() { return "longArg(" + minimum + ", " + maximum + ")"; }
}
