package io.github.sylelor.wirelessautomate.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * A arte de uma tela em texto, e o caminho de volta.
 *
 * <p>O texto começa com {@link #HEADER}, traz as chaves (em português ou
 * inglês) e depois as linhas de pixels: um dígito hexadecimal por pixel,
 * com {@code .} para o transparente. Arte animada separa os quadros com
 * {@code quadro N:}.
 *
 * <pre>
 *   WA-ARTE1
 *   nome: exemplo
 *   tamanho: 8x8
 *   paleta: - f0f0f0 202020 2060e0 ffb040
 *   ..1111..
 *   .122221.
 *   12333321
 *   13344331
 *   13344331
 *   12333321
 *   .122221.
 *   ..1111..
 * </pre>
 */
public final class TvArtText {

    public static final String HEADER = "WA-ARTE1";

    /**
     * Accepts "8x8", "8 X 8", "8×8" and "8*8", up to four digits each side. The actual range is
     * left to TvPixels.validSize.
     */
    private static final Pattern SIZE = Pattern.compile("(\\d{1,4})\\s*[xX×*]\\s*(\\d{1,4})");
    /**
     * Case-insensitive "quadro N:" or "frame N:", where N is the frame number.
     */
    private static final Pattern FRAME = Pattern.compile("(?i)(quadro|frame)\\s*(\\d{1,4})\\s*:");
    private static final int BLACK = 0xFF000000;

    private TvArtText() {}

    /** Arte de um ou mais quadros, com os pixels como índices na paleta. */
    public record Art(
        String name,
        int width,
        int height,
        int[] palette,
        byte[] pixels,
        int frames,
        int fps,
        TvPixels.Mode mode
    ) {
        /** Arte estática. */
        public Art(
            String name,
            int width,
            int height,
            int[] palette,
            byte[] pixels
        ) {
            this(name, width, height, palette,
                pixels, 1, TvPixels.DEFAULT_FPS, TvPixels.Mode.LOOP);
        }
    }

    /** Uma linha de pixels, a linha do texto em que está e o seu quadro. */
    public record Row(String text, int line, int frame) {
        public Row(String text, int line) {
            this(text, line, 0);
        }
    }

    /** A arte lida, ou a chave de tradução do erro com seus argumentos. */
    public record Parsed(
        @Nullable Art art,
        @Nullable String error,
        Object[] args
    ) {
        static Parsed fail(String key, Object... args) {
            // Art errors get the "code.art." prefix. A missing header instead uses "code.invalid"
            // directly.
            return new Parsed(null, "code.art." + key, args);
        }

        public @Nullable Art art() { return art; }
        public @Nullable String error() { return error; }
    }

    /** Velocidade e modo lidos, ou o erro. */
    public record Motion(int fps, TvPixels.Mode mode,
                         @Nullable Parsed error) {}

    /** As chaves do cabeçalho e a linha em que cada uma apareceu. */
    private static final class Keys {
        /**
         * A key's line stays 0 when the key is absent. A null size later becomes "size_missing".
         */
        String name = ""; String size; int sizeLine;
        List<String> palette = List.of(); int paletteLine;
        String frames; int framesLine;
        String speed; int speedLine;
        String mode; int modeLine;

        boolean read(String key, String value, int line) {
            switch (key) {
                case "nome", "name" -> name = value;
                case "tamanho", "size" -> { size = value; sizeLine = line; }
                case "paleta", "palette" -> {
                    // Entries are split on any whitespace, so "- f0f0f0  202020" gives three
                    // entries.
                    palette = value.isEmpty() ? List.of()
                        : List.of(value.split("\\s+"));
                    paletteLine = line;
                }
                case "quadros", "frames" -> { frames = value; framesLine = line; }
                case "velocidade", "speed" -> { speed = value; speedLine = line; }
                case "modo", "mode" -> { mode = value; modeLine = line; }
                default -> { return false; }
            }
            return true;
        }
    }

    /**
     * Lê o texto. Linhas vazias, e depois do cabeçalho as que começam com
     * {@code #}, são ignoradas; as chaves só valem antes dos pixels.
     */
    public static Parsed parse(String text) {
        // CRLF is tried before the lone CR and LF, so Windows text counts as one break. The -1
        // limit keeps trailing empty lines, so i + 1 stays the 1-based line of the text.
        String[] lines = text.split("\\r\\n|\\r|\\n", -1);
        Keys keys = new Keys();
        List<List<Row>> frames = new ArrayList<>();
        List<Row> rows = new ArrayList<>();
        boolean header = false;
        boolean pixels = false;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].strip();
            // "#" lines are skipped only after the header. Before it they fail the header check
            // like any other line.
            if (line.isEmpty() || (header && line.startsWith("#"))) continue;
            if (!header) {
                // The first non-empty line must be the header, in any case.
                if (!line.equalsIgnoreCase(HEADER)) {
                    return new Parsed(null, "code.invalid", new Object[0]);
                }
                header = true;
                continue;
            }
            Matcher frame = FRAME.matcher(line);
            if (frame.matches()) {
                // Pixel rows before the first frame line are an error. It cites the first row's
                // line and expects frame 1.
                if (frames.isEmpty() && !rows.isEmpty()) {
                    return Parsed.fail("frame_order", rows.get(0).line(), 1);
                }
                // Frames must be numbered 1, 2, 3 in order. For example, "quadro 3:" right after
                // frame 1 fails and expects 2.
                if (Integer.parseInt(frame.group(2)) != frames.size() + 1) {
                    return Parsed.fail("frame_order", i + 1, frames.size() + 1);
                }
                // From here, rows refers to the newest frame's list, so later pixel lines fill
                // that frame.
                rows = new ArrayList<>();
                frames.add(rows);
                pixels = true;
                continue;
            }
            int colon = line.indexOf(':');
            // Once pixels have started, a line with a colon is taken as a pixel row, and ':' then
            // fails as a bad pixel.
            if (colon >= 0 && !pixels) {
                String key = line.substring(0, colon).strip()
                    .toLowerCase(Locale.ROOT);
                // Unknown keys fail. A repeated key keeps the last value.
                if (!keys.read(key, line.substring(colon + 1).strip(), i + 1)) {
                    return Parsed.fail("key", i + 1, key);
                }
            } else {
                rows.add(new Row(line, i + 1, frames.size()));
                pixels = true;
            }
        }

        // header is false only when the text has no non-empty line.
        return header
            ? assemble(keys, frames, rows)
            : new Parsed(null, "code.invalid", new Object[0]);
    }

    /** Confere a contagem de quadros declarada e monta a arte. */
    private static Parsed assemble(Keys keys, List<List<Row>> frames,
                                   List<Row> rows) {
        Motion motion = motion(keys.speed, keys.speedLine,
            keys.mode, keys.modeLine);
        if (motion.error != null) return motion.error;
        if (keys.frames != null) {
            int declared = count(keys.frames);
            // 1 to 64 frames. Text that is not a number counts as -1 and fails.
            if (declared < 1 || declared > TvPixels.MAX_FRAMES) {
                return Parsed.fail("frames", keys.framesLine, 1,
                    TvPixels.MAX_FRAMES);
            }
            // Vários quadros declarados pedem linhas "quadro N:".
            if (frames.isEmpty() && declared > 1) {
                // More than one declared frame requires frame lines.
                return rows.isEmpty()
                    ? Parsed.fail("frames_count", 0, declared)
                    : Parsed.fail("frame_order", rows.get(0).line(), 1);
            }
            if (!frames.isEmpty() && frames.size() != declared) {
                return Parsed.fail("frames_count", frames.size(), declared);
            }
        }
        // Static art: the loose rows become the only frame. With frame lines, rows is already the
        // last frame in the list.
        if (frames.isEmpty()) frames.add(rows);
        return build(keys.name, keys.size, keys.sizeLine, keys.palette, keys.paletteLine, frames,
            motion.fps, motion.mode);
    }

    /** O número, ou -1 se não for um. */
    private static int count(String value) {
        try {
            return Integer.parseInt(value.strip());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Valida a velocidade (1 a 20 FPS) e o modo. Sem eles, 6 FPS em loop.
     */
    public static Motion motion(@Nullable String speed, int speedLine,
                                @Nullable String mode, int modeLine) {
        int fps = TvPixels.DEFAULT_FPS;
        if (speed != null) {
            fps = count(speed);
            // 1 to 20 FPS, 6 when absent. Non-numeric text counts as -1 and fails.
            if (fps < TvPixels.MIN_FPS || fps > TvPixels.MAX_FPS) {
                return new Motion(0, TvPixels.Mode.LOOP,
                    Parsed.fail("speed", speedLine, TvPixels.MIN_FPS, TvPixels.MAX_FPS));
            }
        }
        TvPixels.Mode fit = TvPixels.Mode.LOOP;
        if (mode != null) {
            fit = switch (mode.strip().toLowerCase(Locale.ROOT)) {
                case "loop" -> TvPixels.Mode.LOOP;
                case "vaivem", "pingpong" -> TvPixels.Mode.PINGPONG;
                default -> null;
            };
            if (fit == null) {
                return new Motion(0, TvPixels.Mode.LOOP,
                    Parsed.fail("mode", modeLine, mode.strip()));
            }
        }
        return new Motion(fps, fit, null);
    }

    /** Arte de um quadro só. */
    public static Parsed build(String name, @Nullable String size, int sizeLine,
                               List<String> palette, int paletteLine,
                               List<Row> rows) {
        return build(name, size, sizeLine, palette, paletteLine,
            List.of(rows), TvPixels.DEFAULT_FPS, TvPixels.Mode.LOOP);
    }

    /** Monta a arte. A entrada 0 da paleta é sempre transparente. */
    public static Parsed build(String name, @Nullable String size, int sizeLine,
                               List<String> palette, int paletteLine,
                               List<List<Row>> frames, int fps,
                               TvPixels.Mode mode) {
        if (size == null) return Parsed.fail("size_missing");
        Matcher measured = SIZE.matcher(size.strip());
        // A size that does not match becomes 0x0, left for validSize to judge.
        int width = measured.matches() ? Integer.parseInt(measured.group(1)) : 0;
        int height = measured.matches() ? Integer.parseInt(measured.group(2)) : 0;
        if (!TvPixels.validSize(width, height)) {
            return Parsed.fail("size", sizeLine, TvPixels.MIN_SIDE, TvPixels.MAX_SIDE);
        }
        // Checked again for callers that reach build directly.
        if (frames.isEmpty() || frames.size() > TvPixels.MAX_FRAMES) {
            return Parsed.fail("frames", 0, 1, TvPixels.MAX_FRAMES);
        }
        // One hex digit per pixel can only index 16 colours, 0 to 15.
        if (palette.size() > TvPixels.COLORS) return Parsed.fail("palette_long", paletteLine, TvPixels.COLORS);

        int[] colors = new int[TvPixels.COLORS];
        // Indexes beyond the given palette render opaque black, and index 0 is fully transparent.
        Arrays.fill(colors, BLACK);
        colors[TvPixels.TRANSPARENT] = 0;
        for (int i = 0; i < palette.size(); i++) {
            String entry = palette.get(i).strip();
            Integer color = TvColor.fromHex(entry);
            // Entry 0 is only validated. Any colour given there is still replaced by transparent.
            if (i == 0) {
                if (color == null && !transparent(entry)) {
                    return Parsed.fail("color", paletteLine, entry);
                }
                continue;
            }
            if (color == null) {
                return Parsed.fail("color", paletteLine, entry);
            }
            colors[i] = color;
        }

        int area = width * height;
        // Frames are stored one after another. For 8x8 with 3 frames that is 192 bytes, with frame
        // 2 starting at 128.
        byte[] pixels = new byte[area * frames.size()];
        for (int f = 0; f < frames.size(); f++) {
            Parsed error = frame(frames.get(f), f, frames.size() > 1,
                width, height, pixels, f * area);
            if (error != null) return error;
        }
        return new Parsed(new Art(name, width, height, colors, pixels,
            frames.size(), fps, mode), null, new Object[0]);
    }

    /** Copia um quadro para {@code pixels} a partir de {@code offset}. */
    private static @Nullable Parsed frame(List<Row> rows, int index, boolean animated,
                                          int width, int height, byte[] pixels,
                                          int offset) {
        for (int r = 0; r < rows.size(); r++) {
            Row row = rows.get(r);
            int x = 0;
            for (int c = 0; c < row.text.length(); c++) {
                char symbol = row.text.charAt(c);
                if (Character.isWhitespace(symbol)) continue; // espaços entre pixels não contam
                // '.' and '0' both mean index 0. Hex digits are read in either case.
                int value = symbol == '.' ? TvPixels.TRANSPARENT : Character.digit(symbol, 16);
                if (value < 0) return row.frame > 0
                    ? Parsed.fail("frame_pixel", row.frame, row.line, String.valueOf(symbol))
                    : Parsed.fail("pixel", row.line, String.valueOf(symbol));
                // Só grava dentro da área; o excesso vira erro de contagem abaixo.
                if (r < height && x < width) pixels[offset + r * width + x] = (byte) value;
                x++;
            }
            // x also counts pixels beyond the width, so long rows fail here.
            if (x != width) return row.frame > 0
                ? Parsed.fail("frame_row", row.frame, row.line, x, width)
                : Parsed.fail("row", row.line, x, width);
        }
        // Extra rows were never written, but they are reported here.
        if (rows.size() != height) return animated
            ? Parsed.fail("frame_rows", index + 1, rows.size(), height)
            : Parsed.fail("rows", rows.size(), height);
        return null;
    }

    private static boolean transparent(String entry) {
        return entry.equals("-") || entry.equals(".")
            || entry.equalsIgnoreCase("transparente")
            || entry.equalsIgnoreCase("transparent");
    }

    // ---- Saída ----

    /** Escreve a arte no formato que {@link #parse} lê. */
    public static String format(Art art, boolean english) {
        StringBuilder out = new StringBuilder(
            art.frames * (art.height * (art.width + 1) + 12) + 200);
        out.append(HEADER).append('\n');
        // Line breaks in the name would split the key line.
        out.append(english ? "name: " : "nome: ").append(oneLine(art.name)).append('\n');
        out.append(english ? "size: " : "tamanho: ").append(art.width).append('x')
            .append(art.height).append('\n');
        out.append(english ? "palette:" : "paleta:");
        for (String entry : paletteEntries(art.palette)) out.append(' ').append(entry);
        out.append('\n');
        // Quadros, velocidade e modo só para arte animada.
        if (art.frames > 1) {
            out.append(english ? "frames: " : "quadros: ").append(art.frames).append('\n');
            out.append(english ? "speed: " : "velocidade: ").append(art.fps).append('\n');
            out.append(english ? "mode: " : "modo: ")
                .append(modeName(art.mode, english)).append('\n');
        }
        for (int f = 0; f < art.frames; f++) {
            if (art.frames > 1) {
                out.append(english ? "frame " : "quadro ").append(f + 1).append(":\n");
            }
            for (String row : rows(art, f)) out.append(row).append('\n');
        }
        return out.toString();
    }

    /** O nome do modo no texto: {@code loop}, ou {@code pingpong}/{@code vaivem}. */
    public static String modeName(TvPixels.Mode mode, boolean english) {
        return mode == TvPixels.Mode.LOOP ? "loop" : (english ? "pingpong" : "vaivem");
    }

    /** O nome numa linha só, para caber no cabeçalho. */
    public static String oneLine(String name) {
        return name.replaceAll("[\\r\\n]+", " ").strip();
    }

    /**
     * A paleta em hexadecimal. A entrada 0 vira {@code -}, e o alfa só é
     * escrito quando a cor não é opaca.
     */
    public static List<String> paletteEntries(int[] palette) {
        List<String> out = new ArrayList<>(palette.length);
        // Entry 0 is always written as "-", since build forces it transparent whatever it holds.
        out.add("-");
        for (int i = 1; i < palette.length; i++) {
            int color = palette[i];
            int alpha = color >>> 24;
            String rgb = String.format(Locale.ROOT, "%06X", color & 0xFFFFFF);
            // Opaque colours are written as RRGGBB; others get the alpha appended, so 0x80FF0000
            // becomes "FF000080".
            out.add(alpha == 0xFF ? rgb
                : rgb + String.format(Locale.ROOT, "%02X", alpha));
        }
        return out;
    }

    /** As linhas do primeiro quadro. */
    public static List<String> rows(Art art) {
        return rows(art, 0);
    }

    /** As linhas de um quadro, com {@code .} no lugar do índice 0. */
    public static List<String> rows(Art art, int frame) {
        List<String> out = new ArrayList<>(art.height);
        char[] line = new char[art.width];
        int offset = frame * art.width * art.height;
        for (int y = 0; y < art.height; y++) {
            for (int x = 0; x < art.width; x++) {
                int index = art.pixels[offset + y * art.width + x];
                // Indexes are 0 to 15, so the byte needs no sign mask. forDigit writes a–f in
                // lower case, which parse accepts.
                line[x] = index == TvPixels.TRANSPARENT ? '.' : Character.forDigit(index, 16);
            }
            out.add(new String(line));
        }
        return out;
    }
}
