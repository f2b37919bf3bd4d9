// Stand-in for Minecraft's StringTag: a string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");
    private final String data;

    private StringTag(String data) { this.data = java.util.Objects.requireNonNull(data, "Null string not allowed"); }
    public static StringTag valueOf(String data) { return data.isEmpty() ? EMPTY : new StringTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public int sizeInBytes() { return 36 + 2 * data.length(); }
    @Override public String getAsString() { return data; }
    @Override public String toString() { return quoteAndEscape(data); }
    @Override public boolean equals(Object o) { return this == o || o instanceof StringTag t && t.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }

    public static String quoteAndEscape(String s) {
        StringBuilder b = new StringBuilder(" ");
        char quote = 0;
        for (char c : s.toCharArray()) {
            if (c == '\\') b.append('\\');
            else if (c == '"' || c == '\'') {
                if (quote == 0) quote = c == '"' ? '\'' : '"';
                if (quote == c) b.append('\\');
            }
            b.append(c);
        }
        if (quote == 0) quote = '"';
        b.setCharAt(0, quote);
        return b.append(quote).toString();
    }
}
