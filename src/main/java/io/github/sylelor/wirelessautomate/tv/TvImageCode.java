/*
 * Turns image bytes into a plain-text code and parses such codes back with limit checks. write
 * emits the header, name and format keys, then base64 wrapped at LINE columns. read skips blank
 * and # lines, treats the first remaining line as the header, reads key lines, and gathers base64
 * from lines without a colon. It then checks the file size before and after decoding, lets
 * TvImageHeader check dimensions and frames, and compares any declared format with the detected
 * one.
 */
package io.github.sylelor.wirelessautomate.tv;

import java.util.Base64;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

// Text form of an image: a header line, optional name and format keys, then
// the data as base64 lines.
// Lines break at 76 columns only for readability; the break has no meaning.
public final class TvImageCode {
    public static final String HEADER = "WA-IMAGEM1";
    static final int LINE = 76;

    private TvImageCode() {}

    public record Image(String name, byte[] data, TvImageHeader.Info info) {}

    /**
     * Long arithmetic avoids overflow, and each line break gets two characters (room for \r\n)
     * plus 4096 spare for header and key lines; e.g. 3000 bytes gives 4000 base64 chars, 52 full
     * lines adding 104, total 8200.
     */
    public static int maxText(int maxFileBytes) {
        long base64 = (maxFileBytes + 2L) / 3L * 4L;
        long withBreaks = base64 + (base64 / LINE) * 2L + 4096L;
        return (int) Math.min(Integer.MAX_VALUE, withBreaks);
    }

    /**
     * Only the first line that is neither blank nor a # comment decides; text with no such line is
     * rejected.
     */
    public static boolean is(@Nullable String text) {
        if (text == null) return false;
        for (int at = 0; at < text.length();) {
            int end = lineEnd(text, at);
            String line = text.substring(at, end).strip();
            if (!line.isEmpty() && !line.startsWith("#")) {
                return line.equalsIgnoreCase(HEADER);
            }
            at = end + 1;
        }
        return false;
    }

    public static TvCodes.Read<Image> read(@Nullable String text, int maxFileBytes,
                                           int maxSize, int maxFrames) {
        if (text == null || !is(text)) return TvCodes.Read.fail("code.invalid");
        // Checked before parsing so an oversized paste is rejected without building the base64
        // buffer.
        if (text.length() > maxText(maxFileBytes)) {
            return TvCodes.Read.fail("code.image.file_too_big", maxFileBytes / 1024);
        }

        String name = "";
        TvImageFormat format = null;
        // Initial capacity is capped at 1 << 20 chars; the builder still grows past it if the text
        // needs more.
        StringBuilder base64 = new StringBuilder(Math.min(text.length(), 1 << 20));
        boolean header = false;
        // Counts every line, blanks and comments included, so failure messages point at the line
        // in the pasted text.
        int number = 0;
        int at = 0;
        while (at < text.length()) {
            int end = lineEnd(text, at);
            String line = text.substring(at, end).strip();
            at = end + 1;
            number++;
            if (line.isEmpty() || line.startsWith("#")) continue;
            // This is the line is() already matched as the header, so it is skipped without
            // another check.
            if (!header) {
                header = true;
                continue;
            }

            int colon = line.indexOf(':');
            if (colon < 0) {
                // Lines with no key are base64; characters outside the
                // alphabet fail the read.
                if (!appendBase64(base64, line)) {
                    return TvCodes.Read.fail("code.image.base64", number);
                }
                continue;
            }
            String key = line.substring(0, colon).strip().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).strip();
            switch (key) {
                // Both key spellings that write can produce are accepted; the name is cut to 32
                // characters.
                case "nome", "name" -> name = TvText.cut(value, 32);
                case "formato", "format" -> {
                    format = format(value);
                    if (format == null) {
                        return TvCodes.Read.fail("code.image.format", number, value);
                    }
                }
                // Any unknown key fails the whole read instead of being ignored.
                default -> {
                    return TvCodes.Read.fail("code.art.key", number, key);
                }
            }
        }

        if (base64.isEmpty()) return TvCodes.Read.fail("code.image.empty");
        // Before decoding: the limit applies to the FILE, and decoding
        // allocates something proportional to that file.
        if (base64.length() / 4L * 3L > maxFileBytes + 2L) {
            return TvCodes.Read.fail("code.image.file_too_big", maxFileBytes / 1024);
        }

        byte[] data;
        try {
            // The basic decoder accepts missing padding but throws on a lone trailing character;
            // that failure is reported with the last line number.
            data = Base64.getDecoder().decode(base64.toString());
        } catch (IllegalArgumentException ignored) {
            return TvCodes.Read.fail("code.image.base64", number);
        }
        if (data.length > maxFileBytes) {
            return TvCodes.Read.fail("code.image.file_too_big", maxFileBytes / 1024);
        }

        TvImageHeader.Result result = TvImageHeader.read(data, maxSize, maxFrames);
        if (!result.ok()) {
            // Every problem other than the two limits maps to the generic format message.
            return switch (result.problem()) {
                case TOO_LARGE -> TvCodes.Read.fail("code.image.too_large", maxSize);
                case TOO_MANY_FRAMES -> TvCodes.Read.fail("code.image.frames", maxFrames);
                default -> TvCodes.Read.fail("code.image.bad_format");
            };
        }
        // The format key is optional; when given, it must agree with the format detected from the
        // bytes.
        if (format != null && format != result.info().format()) {
            return TvCodes.Read.fail("code.image.mismatch", format.ext(),
                result.info().format().ext());
        }
        return TvCodes.Read.ok(new Image(name, data, result.info()));
    }

    /**
     * english only picks the key spellings; the name is stripped but not cut here, since read cuts
     * it.
     */
    public static String write(String name, byte[] data, TvImageFormat format, boolean english) {
        String encoded = Base64.getEncoder().encodeToString(data);
        StringBuilder out = new StringBuilder(encoded.length() + encoded.length() / LINE + 64);
        out.append(HEADER).append('\n');
        out.append(english ? "name: " : "nome: ").append(name.strip()).append('\n');
        out.append(english ? "format: " : "formato: ").append(format.ext()).append('\n');
        for (int i = 0; i < encoded.length(); i += LINE) {
            out.append(encoded, i, Math.min(encoded.length(), i + LINE)).append('\n');
        }
        return out.toString();
    }

    static @Nullable TvImageFormat format(String value) {
        String ext = value.toLowerCase(Locale.ROOT);
        // "jpeg" is folded to "jpg" before the lookup; read treats a null result as a format
        // error.
        return TvImageFormat.byExt(ext.equals("jpeg") ? "jpg" : ext);
    }

    // Accepts the URL-safe alphabet too (-_), mapped to the standard one;
    // padding and whitespace are skipped.
    private static boolean appendBase64(StringBuilder out, String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                || c == '+' || c == '/') {
                out.append(c);
            } else if (c == '-') {
                out.append('+');
            } else if (c == '_') {
                out.append('/');
            } else if (c != '=' && !Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A '\r' before the newline stays in the line and is removed by the callers' strip().
     */
    private static int lineEnd(String text, int from) {
        int n = text.indexOf('\n', from);
        return n < 0 ? text.length() : n;
    }
}
