package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** A line cursor over a guide's text that also collects the parse warnings, each with its line number. */
public final class Source {

    private final String[] lines;
    private int at;
    private final List<String> warnings = new ArrayList<>();

    public Source(String text) {
        // Any line ending; a BOM at the start is dropped.
        lines = (text.startsWith("\uFEFF") ? text.substring(1) : text).split("\r\n|\r|\n", -1);
    }

    public boolean hasNext() {
        return at < lines.length;
    }

    /** The next line, consumed. */
    public String next() {
        return lines[at++];
    }

    /** The next line without consuming it, or {@code null} at the end. */
    public @Nullable String peek() {
        return hasNext() ? lines[at] : null;
    }

    /** Records a warning against the line read last (1-based). */
    public void warn(String message) {
        warnings.add("linha " + Math.max(1, at) + ": " + message);
    }

    public List<String> warnings() {
        return List.copyOf(warnings);
    }
}
