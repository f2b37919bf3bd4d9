/*
 * Turns TV layouts and pixel arts into prefixed text codes and reads them back. Export runs the
 * record's codec to NBT, serializes the tag to bytes and hands them to TvCodeText. Layout codes
 * also carry the source area, a keep-theme flag and, optionally, picture bytes keyed by hash.
 * Import first checks whether the first non-blank line is a readable label and, if so, passes the
 * text to the JSON or art text parser. Otherwise it decodes the binary code, reads the NBT under a
 * size accountant and runs the codec. Size caps make export return null and import return a
 * failure instead of handling oversized data.
 */
package io.github.sylelor.wirelessautomate.tv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public final class TvCodes {
    public static final String LAYOUT_PREFIX = "WA-TELA1:";
    /** Código de arte de pixels (importação e exportação). */
    public static final String ART_PREFIX = "WA-ARTE1:";

    private static final String AREA_W = "area_w";
    private static final String AREA_H = "area_h";
    private static final String KEEP_THEME = "keep_theme";
    /** Imagens que acompanham a disposição exportada. */
    public static final String PICTURE_DATA = "picture_data";
    /**
     * The NBT limit for a layout or art without pictures is 262144 bytes. With picture data the
     * limit is four times that, 1048576 bytes, and any finished text is held to 524288 characters.
     */
    private static final int MAX_LAYOUT_BYTES = 262_144;
    public static final int MAX_LAYOUT_CODE_BYTES = MAX_LAYOUT_BYTES * 4;
    private static final int MAX_AREA = 4096;

    private TvCodes() {
    }

    /** Resultado de uma leitura: o valor, ou a chave do erro com seus argumentos. */
    public record Read<T>(@Nullable T value, @Nullable String error, Object[] args) {
        /**
         * An ok result has no error key and an empty args array.
         */
        public static <T> Read<T> ok(T value) {
            return new Read<>(value, null, new Object[0]);
        }

        public static <T> Read<T> fail(String error, Object... args) {
            return new Read<>(null, error, args);
        }
    }

    /** Disposição importada; área 0 quando desconhecida ou fora do limite. */
    public record Layout(TvLayout layout, int width, int height, boolean keepTheme,
                         int dropped, Map<String, byte[]> pictureData) {
        static Layout of(TvLayout layout, int width, int height, boolean keepTheme,
                         int dropped, Map<String, byte[]> pictureData) {
            // The area is kept only when both sides are in 1..4096. For example, 0x200 or 5000x100
            // becomes 0x0, which needsScale then treats as unknown.
            boolean centered = width > 0 && height > 0
                    && width <= MAX_AREA && height <= MAX_AREA;
            return new Layout(layout, centered ? width : 0, centered ? height : 0,
                    keepTheme, dropped, TvCodes.pictureData(layout, pictureData));
        }

        /**
         * This is true only for a known area that differs from the canvas. A 320x180 source on a
         * 320x240 canvas gives true, and a 0x0 area gives false.
         */
        public boolean needsScale(int canvasWidth, int canvasHeight) {
            return width > 0 && height > 0 && (width != canvasWidth || height != canvasHeight);
        }
    }

    /** Disposição sem as ligações recusadas e quantas foram removidas. */
    public record Pruned(TvLayout layout, int removed) {
    }

    public static @Nullable String layout(TvLayout layout, int areaWidth, int areaHeight, boolean keepTheme) {
        return layout(layout, areaWidth, areaHeight, keepTheme, Map.of());
    }

    /**
     * Returns null when the layout alone exceeds 262144 bytes, when the tag with pictures exceeds
     * 1048576, or when the text exceeds 524288 characters. getOrThrow throws if the codec cannot
     * encode the layout.
     */
    public static @Nullable String layout(TvLayout layout, int areaWidth, int areaHeight, boolean keepTheme, Map<String, byte[]> pictures) {
        CompoundTag tag = (CompoundTag) TvLayout.CODEC.encodeStart(NbtOps.INSTANCE, layout).getOrThrow();
        tag.putInt(AREA_W, areaWidth);
        tag.putInt(AREA_H, areaHeight);
        // The flag is written only when true. On import, getBoolean reads a missing key as false.
        if (keepTheme) tag.putBoolean(KEEP_THEME, true);
        // This size check runs before pictures are added, so an oversized layout fails however few
        // pictures it has.
        if (bytes(tag).length > MAX_LAYOUT_BYTES) return null;
        if (pictures.isEmpty()) return code(LAYOUT_PREFIX, tag);
        // Each picture becomes a compound of its hash string and raw bytes, which readLayout
        // unpacks under the same field names.
        ListTag data = new ListTag();
        for (Map.Entry<String, byte[]> e : pictures.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.putString("hash", e.getKey());
            item.put("data", new ByteArrayTag(e.getValue()));
            data.add(item);
        }
        tag.put(PICTURE_DATA, data);
        byte[] raw = bytes(tag);
        if (raw.length > MAX_LAYOUT_CODE_BYTES) return null;
        String text = TvCodeText.encode(LAYOUT_PREFIX, raw);
        // The raw cap alone does not decide the result, because the encoded text must also fit in
        // 524288 characters.
        return text.length() > MAX_LAYOUT_BYTES * 2 ? null : text;
    }

    /** Exportação textual da disposição. */
    public static @Nullable String layoutText(TvLayout layout, int areaWidth, int areaHeight,
                                              boolean keepTheme, boolean english) {
        return layoutText(layout, areaWidth, areaHeight, keepTheme, english, Map.of());
    }

    public static @Nullable String layoutText(TvLayout layout, int areaWidth, int areaHeight,
                                              boolean keepTheme, boolean english, Map<String, byte[]> pictures) {
        String text = TvLayoutJson.write(layout, areaWidth, areaHeight, keepTheme, english, pictures);
        // The text export is held to the same 524288-character cap as the binary codes.
        return text.length() > MAX_LAYOUT_BYTES * 2 ? null : text;
    }

    /** Guarda apenas imagens efetivamente alcançáveis pela vista codificada. */
    static Map<String, byte[]> pictureData(TvLayout layout, Map<String, byte[]> pictures) {
        // An entry is kept only when a layout picture names its hash, the bytes hash back to that
        // value, and the image header reads within the hard size and frame limits. The map keeps
        // the order of layout.pictures(), and a repeated hash keeps a single entry.
        if (pictures.isEmpty()) return Map.of();
        Map<String, byte[]> kept = new LinkedHashMap<>();
        for (TvPicture picture : layout.pictures()) {
            byte[] data = pictures.get(picture.hash());
            if (data != null && TvImageHash.of(data).equals(picture.hash())
                    && TvImageHeader.read(data, TvPicture.HARD_SIZE, TvPicture.HARD_FRAMES).ok()) kept.put(picture.hash(), data);
        }
        return Map.copyOf(kept);
    }

    public static @Nullable String art(TvPixelArt art) {
        // Art codes carry no picture data, so code() applies the plain 262144-byte limit.
        return code(ART_PREFIX, TvPixelArt.CODEC.encodeStart(NbtOps.INSTANCE, art).getOrThrow());
    }

    /** Exportação de pixels em texto puro, em inglês ou português. */
    public static @Nullable String artText(TvPixelArt art, boolean english) {
        String text = TvArtText.format(plain(art), english);
        return text.length() > MAX_LAYOUT_BYTES * 2 ? null : text;
    }

    static TvArtText.Art plain(TvPixelArt art) {
        return new TvArtText.Art(art.name(), art.width(), art.height(), art.palette(),
                art.pixels(), art.frames(), art.fps(), art.mode());
    }

    /**
     * The text form carries no id, so the caller supplies one; readArt passes a random UUID.
     */
    static TvPixelArt full(UUID id, TvArtText.Art art) {
        return new TvPixelArt(id, art.name(), art.width(), art.height(), art.palette(),
                art.pixels(), art.frames(), art.fps(), art.mode());
    }

    /**
     * Returns null when the serialized tag exceeds 262144 bytes or the encoded text exceeds 524288
     * characters.
     */
    private static @Nullable String code(String prefix, Tag tag) {
        byte[] raw = bytes(tag);
        if (raw.length > MAX_LAYOUT_BYTES) return null;
        String text = TvCodeText.encode(prefix, raw);
        return text.length() > MAX_LAYOUT_BYTES * 2 ? null : text;
    }

    public static Read<Layout> readLayout(@Nullable String text) {
        // O formato de texto legível é tentado antes do código binário.
        int json = readable("WA-TELA1", text);
        if (json >= 0) return TvLayoutJson.read(text.substring(json), lineOf(text, json));
        // The binary decoder is allowed the larger picture-inclusive limit, because a layout code
        // may carry image bytes.
        CompoundTag tag = read(LAYOUT_PREFIX, text, MAX_LAYOUT_CODE_BYTES);
        Map<String, byte[]> pictures = new LinkedHashMap<>();
        if (tag != null) {
            ListTag data = tag.getList(PICTURE_DATA, Tag.TAG_COMPOUND);
            // At most 64 picture entries are read. A missing hash or data field reads as an empty
            // string or an empty array, and Layout.of later drops entries whose bytes do not match
            // their hash.
            for (int i = 0; i < data.size() && i < 64; i++) {
                CompoundTag item = data.getCompound(i);
                pictures.put(item.getString("hash"), item.getByteArray("data"));
            }
            // Picture data is removed before the 262144-byte check, so the limit applies to the
            // layout alone, as it does on export.
            tag.remove(PICTURE_DATA);
        }
        Optional<TvLayout> layout = tag == null || bytes(tag).length > MAX_LAYOUT_BYTES
                ? Optional.empty() : TvLayout.CODEC.parse(NbtOps.INSTANCE, tag).result();
        if (layout.isEmpty()) return Read.fail("code.invalid");
        // A missing area field reads as 0, which Layout.of treats as an unknown area.
        return Read.ok(Layout.of(layout.get(), tag.getInt(AREA_W), tag.getInt(AREA_H),
                tag.getBoolean(KEEP_THEME), 0, pictures));
    }

    public static Read<TvPixelArt> readArt(@Nullable String text) {
        int json = readable("WA-ARTE1", text);
        if (json >= 0) {
            // Unlike the layout path, the art parser receives the whole text, label included.
            TvArtText.Parsed parsed = TvArtText.parse(text);
            TvArtText.Art art = parsed.art();
            return art == null ? Read.fail(parsed.error(), parsed.args())
                    : Read.ok(full(UUID.randomUUID(), art));
        }
        // A binary art code is decoded under the plain 262144-byte limit.
        CompoundTag tag = read(ART_PREFIX, text, MAX_LAYOUT_BYTES);
        Optional<TvPixelArt> art = tag == null
                ? Optional.empty() : TvPixelArt.CODEC.parse(NbtOps.INSTANCE, tag).result();
        return art.isPresent() ? Read.ok(art.get()) : Read.fail("code.invalid");
    }

    /** Fim da primeira linha não vazia quando ela é o rótulo; senão -1. */
    private static int readable(String prefix, @Nullable String text) {
        // Null text, or text longer than 524288 characters, is never treated as readable and goes
        // to the binary decoder.
        if (text == null || text.length() > MAX_LAYOUT_BYTES * 2) return -1;
        int line = 0;
        while (line < text.length() && Character.isWhitespace(text.charAt(line))) line++;
        int end = line;
        while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') end++;
        return text.substring(line, end).strip().equalsIgnoreCase(prefix) ? end : -1;
    }

    /** Linha, de 1, em que a posição do texto cai. */
    private static int lineOf(String text, int position) {
        int line = 1;
        // Only \n counts as a line break, so a lone \r does not advance the count.
        for (int i = 0; i < position; i++) if (text.charAt(i) == '\n') line++;
        return line;
    }

    /** Apaga das peças e das regras as ligações que {@code keep} recusa. */
    public static Pruned withoutBindings(TvLayout layout, Predicate<TvBinding> keep) {
        // Each refused piece binding and each refused rule binding adds one to the count. A piece
        // with a refused binding and one refused rule among two rules gives removed = 2. The
        // original layout is returned when nothing is refused.
        int removed = 0;
        List<TvPiece> pieces = new ArrayList<>(layout.pieces().size());
        for (TvPiece piece : layout.pieces()) {
            if (piece.binding().isPresent() && !keep.test(piece.binding().get())) {
                piece = piece.withBinding(Optional.empty());
                removed++;
            }
            List<TvRule> rules = null;
            for (int i = 0; i < piece.rules().size(); i++) {
                TvRule rule = piece.rules().get(i);
                if (rule.bind().isPresent() && !keep.test(rule.bind().get())) {
                    // The rule list is copied lazily on the first refused rule, so untouched
                    // pieces are reused as they are.
                    if (rules == null) rules = new ArrayList<>(piece.rules());
                    // The rule keeps its operator, value, colors and flags and loses only its
                    // binding.
                    rules.set(i, new TvRule(rule.op(), rule.value(), Optional.empty(),
                            rule.color(), rule.background(), rule.blink(), rule.hide()));
                    removed++;
                }
            }
            pieces.add(rules == null ? piece : piece.withRules(rules));
        }
        if (removed == 0) return new Pruned(layout, 0);
        return new Pruned(layout.withPieces(pieces), removed);
    }

    private static @Nullable CompoundTag read(String prefix, @Nullable String text, int maxBytes) {
        byte[] raw = TvCodeText.decode(prefix, text, maxBytes);
        if (raw == null) return null;
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(raw))) {
            // The accountant allows four times the byte limit, for example 1048576 for an art
            // code, because NBT's accounted size is larger than its serialized bytes. A root that
            // is not a compound yields null.
            Tag tag = NbtIo.readAnyTag(input, NbtAccounter.create((long) maxBytes * 4L));
            return tag instanceof CompoundTag compound ? compound : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static byte[] bytes(Tag tag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag is written with writeAnyTag, matching the readAnyTag call used on import.
        try (DataOutputStream output = new DataOutputStream(out)) {
            NbtIo.writeAnyTag(tag, output);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
