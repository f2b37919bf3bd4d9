// Stand-in for Brigadier's Suggestion: one completion text for a range of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.Objects;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) { this(range, text, null); }
    public Suggestion(StringRange range, String text, Message tooltip) { this.range = range; this.text = text; this.tooltip = tooltip; }
    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }
    public String apply(String input) { return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length())); }
    public Suggestion expand(String command, StringRange r) {
        if (r.equals(range)) return this;
        return new Suggestion(r, command.substring(r.getStart(), range.getStart()) + text + command.substring(range.getEnd(), r.getEnd()), tooltip);
    }
    @Override public int compareTo(Suggestion o) { return text.compareTo(o.text); }
    public int compareToIgnoreCase(Suggestion o) { return text.compareToIgnoreCase(o.text); }
    @Override public boolean equals(Object o) { return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text) && Objects.equals(s.tooltip, tooltip); }
    @Override public int hashCode() { return Objects.hash(range, text, tooltip); }
    /**
     * Leaves out the tooltip, which Brigadier's Suggestion.toString also prints.
     */
    @Override public String toString() { return "Suggestion{range=" + range + ", text='" + text + "'}"; }
}
