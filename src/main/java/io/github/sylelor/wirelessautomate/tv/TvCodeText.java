package io.github.sylelor.wirelessautomate.tv;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.jetbrains.annotations.Nullable;

/**
 * The text form of a share code: the prefix, then the bytes deflated and written in URL-safe
 * Base64 so the code survives chat and the clipboard. {@link TvCodes} builds the bytes.
 */
public final class TvCodeText {
    private TvCodeText() {
    }

    public static String encode(String prefix, byte[] raw) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 2));
            byte[] chunk = new byte[8192];
            while (!deflater.finished()) {
                out.write(chunk, 0, deflater.deflate(chunk));
            }
            return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
        } finally {
            deflater.end();
        }
    }

    /**
     * The bytes of a code, or null when the text does not start with the prefix, is not valid, or
     * inflates past {@code maxBytes}. Whitespace and line breaks anywhere are ignored.
     */
    public static @Nullable byte[] decode(String prefix, @Nullable String text, int maxBytes) {
        if (text == null) return null;
        StringBuilder clean = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) clean.append(c);
        }
        if (clean.length() <= prefix.length() || !clean.substring(0, prefix.length()).equals(prefix)) return null;
        // Deflate grows data by a few bytes per block at most, so a text whose packed bytes pass
        // the cap by more than that cannot hold a code within it.
        if ((long) (clean.length() - prefix.length()) * 3 / 4 > (long) maxBytes + 1024) return null;
        byte[] packed;
        try {
            packed = Base64.getUrlDecoder().decode(clean.substring(prefix.length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null;
                if (out.size() + n > maxBytes) return null;
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    /** The deepest nesting of objects and arrays in a JSON text, brackets inside strings not counted. */
    public static int jsonDepth(String json) {
        int depth = 0;
        int max = 0;
        boolean string = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (string) {
                if (c == '\\') i++;
                else if (c == '"') string = false;
            } else if (c == '"') {
                string = true;
            } else if (c == '{' || c == '[') {
                max = Math.max(max, ++depth);
            } else if (c == '}' || c == ']') {
                depth = Math.max(0, depth - 1);
            }
        }
        return max;
    }
}
