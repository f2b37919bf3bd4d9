// Stand-in for Minecraft's TagParser: reads SNBT text ({a:1b,b:[I;1,2],c:"x"}) into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    public static final SimpleCommandExceptionType ERROR_TRAILING_DATA = new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_KEY = new SimpleCommandExceptionType(new LiteralMessage("Expected key"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
    public static final DynamicCommandExceptionType ERROR_INVALID_ARRAY = new DynamicCommandExceptionType(t -> new LiteralMessage("Invalid array type '" + t + "'"));
    private static final Pattern DOUBLE_NS = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private final StringReader reader;

    public TagParser(StringReader reader) { this.reader = reader; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException { return new TagParser(new StringReader(text)).readSingleStruct(); }

    CompoundTag readSingleStruct() throws CommandSyntaxException {
        CompoundTag t = readStruct();
        reader.skipWhitespace();
        if (reader.canRead()) throw ERROR_TRAILING_DATA.createWithContext(reader);
        return t;
    }
    public String readKey() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_KEY.createWithContext(reader);
        return reader.readString();
    }
    protected Tag readTypedValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        int start = reader.getCursor();
        if (StringReader.isQuotedStringStart(reader.peek())) return StringTag.valueOf(reader.readQuotedString());
        String s = reader.readUnquotedString();
        if (s.isEmpty()) { reader.setCursor(start); throw ERROR_EXPECTED_VALUE.createWithContext(reader); }
        return type(s);
    }
    private Tag type(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.valueOf(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.valueOf(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.valueOf(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.valueOf(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.valueOf(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.valueOf(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_NS.matcher(s).matches()) return DoubleTag.valueOf(Double.parseDouble(s));
            if ("true".equalsIgnoreCase(s)) return ByteTag.ONE;
            if ("false".equalsIgnoreCase(s)) return ByteTag.ZERO;
        } catch (NumberFormatException ignored) {
        }
        return StringTag.valueOf(s);
    }
    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return readStruct();
        return c == '[' ? readList() : readTypedValue();
    }
    protected Tag readList() throws CommandSyntaxException {
        return reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';' ? readArrayTag() : readListTag();
    }
    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = readKey();
            if (key.isEmpty()) { reader.setCursor(start); throw ERROR_EXPECTED_KEY.createWithContext(reader); }
            expect(':');
            tag.put(key, readValue());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_KEY.createWithContext(reader);
        }
        expect('}');
        return tag;
    }
    private Tag readListTag() throws CommandSyntaxException {
        expect('[');
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        ListTag list = new ListTag();
        while (reader.peek() != ']') {
            Tag t = readValue();
            if (!list.addTag(list.size(), t)) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException().createWithContext(reader, "Can't insert mixed types into a list");
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        expect(']');
        return list;
    }
    private Tag readArrayTag() throws CommandSyntaxException {
        expect('[');
        int start = reader.getCursor();
        char type = reader.read();
        reader.read();
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        List<Number> values = new ArrayList<>();
        while (reader.peek() != ']') {
            Tag t = readValue();
            // Takes any number tag for any array type, so [I;1b,2L] parses here, while Minecraft
            // rejects an element whose tag type differs from the array's.
            if (!(t instanceof NumericTag n)) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException().createWithContext(reader, "Array element is not a number");
            values.add(n.getAsNumber());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        expect(']');
        return switch (type) {
            case 'B' -> new ByteArrayTag(values);
            case 'L' -> new LongArrayTag(values);
            case 'I' -> new IntArrayTag(values);
            default -> { reader.setCursor(start); throw ERROR_INVALID_ARRAY.createWithContext(reader, String.valueOf(type)); }
        };
    }
    private boolean hasElementSeparator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); return true; }
        return false;
    }
    private void expect(char c) throws CommandSyntaxException { reader.skipWhitespace(); reader.expect(c); }
}
