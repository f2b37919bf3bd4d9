/*
 * Converts a TV layout to and from a pasteable text code: a header line followed by pretty-printed
 * JSON. Writing encodes the layout with its codecs, puts the area size and theme flag first,
 * reorders piece keys, appends readable images and base64 picture bytes, then rewrites numeric
 * colors and four-int UUID arrays as text. Reading limits nesting depth, parses, takes out the
 * picture data, then lets fix turn readable colors, ids, images and bindings back into internal
 * values in place before the layout codec parses the whole tree. Expected failures travel as Bad
 * exceptions holding a translation key and arguments, which become failed reads.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Reads/writes {@code WA-TELA1}: the layout JSON the copy button shows and a human
 * can paste.
 *
 * <p>The writer emits the internal layout JSON with pretty printing, then replaces colors
 * with readable text, UUID int tuples with UUID strings, and images with readable rows.
 * The reader accepts both internal integer colors and the readable forms and rebuilds the
 * internal values before the codecs see them.
 */
public final class TvLayoutJson {
	/**
	 * write puts this on its own line before the JSON.
	 */
	public static final String HEADER = "WA-TELA1";
	/** Deepest JSON nesting accepted before parsing. */
	private static final int MAX_DEPTH = 32;
	/**
	 * Pretty printing keeps the code readable; with HTML escaping off, characters such as '<' and
	 * '=' stay literal instead of becoming unicode escapes.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Picks the line number out of a Gson parse error message so it can be shifted to the line of
	 * the pasted code.
	 */
	private static final Pattern LINE = Pattern.compile("line (\\d+)");
	/**
	 * colorText indexes these role names by the color value itself, and color() maps name i back
	 * to TvColor.theme(i); slot 0 is empty so that names start at index 1.
	 */
	private static final String[] ROLES_PT = {"", "fundo", "cartao", "texto", "apagado", "alta", "baixa"};
	private static final String[] ROLES_EN = {"", "background", "card", "text", "muted", "high", "low"};
	private static final Set<String> STYLE_COLORS = Set.of("color", "background", "border", "track", "upColor",
			"downColor", "flatColor");
	private static final Set<String> RULE_COLORS = Set.of("color", "background");
	private static final Set<String> THEME_COLORS = Set.of("bg", "card", "text", "muted", "high", "low");
	/**
	 * Ordered twin of THEME_COLORS: position i is filled from TvTheme.GRAPHITE role i + 1, which a
	 * Set could not guarantee.
	 */
	private static final List<String> THEME_KEYS = List.of("bg", "card", "text", "muted", "high", "low");
	/**
	 * For these art error keys, artError drops the first argument before putting the image label
	 * first.
	 */
	private static final Set<String> ART_LINE_ERRORS = Set.of("code.art.size", "code.art.palette_long",
			"code.art.color", "code.art.frames", "code.art.speed", "code.art.mode");
	private static final Set<String> BACKGROUND_COLORS = Set.of("top", "bottom");
	/**
	 * ordered() writes these keys first, so a human sees type, name and position before the rest;
	 * unlisted keys follow in codec order.
	 */
	private static final List<String> PIECE_ORDER = List.of("type", "name", "x", "y", "w", "h", "group", "hidden",
			"bind", "format", "style", "rules");

	private TvLayoutJson() {}

	/** An expected read failure carrying a translation key and its arguments. */
	private static final class Bad extends Exception {
		final String key;
		final Object[] args;

		Bad(final String key, final Object... args) {
			// No stack trace and no suppression, so throwing Bad for expected input errors stays
			// cheap.
			super(key, null, false, false);
			this.key = key;
			this.args = args;
		}
	}

	public static String write(final TvLayout layout, final int width, final int height, final boolean keepTheme,
			final boolean english) {
		// Same as the full overload, with no picture data embedded.
		return write(layout, width, height, keepTheme, english, Map.of());
	}

	/** Writes the code, embedding the {@code data} pictures as base64. */
	public static String write(final TvLayout layout, final int width, final int height, final boolean keepTheme,
			final boolean english, final Map<String, byte[]> data) {
		// getOrThrow throws if the codec rejects the layout, so write expects a layout that
		// already encodes.
		final JsonObject encoded = TvLayout.CODEC.encodeStart(JsonOps.INSTANCE, layout)
				.getOrThrow().getAsJsonObject();
		final JsonObject root = new JsonObject();
		root.addProperty("area_w", width);
		root.addProperty("area_h", height);
		if (keepTheme) root.addProperty("keep_theme", true);
		// JsonObject.add on an existing key replaces the value, so the pieces added next override
		// any pieces field from the codec.
		for (final Map.Entry<String, JsonElement> entry : encoded.entrySet()) root.add(entry.getKey(), entry.getValue());
		root.add("pieces", pieces(layout.pieces()));
		if (!layout.images().isEmpty()) {
			final JsonArray images = new JsonArray();
			for (final TvPixelArt art : layout.images()) images.add(readableArt(art, english));
			root.add("images", images);
		}
		// Each picture becomes a hash and a standard base64 string; pictureData reads them back
		// with the MIME decoder, which also accepts this form.
		if (!data.isEmpty()) {
			final JsonArray pictures = new JsonArray();
			for (final Map.Entry<String, byte[]> entry : data.entrySet()) {
				final JsonObject item = new JsonObject();
				item.addProperty("hash", entry.getKey());
				item.addProperty("data", Base64.getEncoder().encodeToString(entry.getValue()));
				pictures.add(item);
			}
			root.add("picture_data", pictures);
		}
		// Runs last, on the finished tree, so it sees only the numeric colors and int-array ids
		// the codecs produced.
		helpersOut(root, english);
		return HEADER + '\n' + GSON.toJson(root) + '\n';
	}

	private static JsonArray pieces(final List<TvPiece> pieces) {
		final JsonArray out = new JsonArray(pieces.size());
		for (final TvPiece piece : pieces) {
			// Rules are encoded separately with TvCodecs.RULE and replace the codec's own rules
			// field; a piece with no rules keeps the codec output as is.
			final JsonObject json = TvPiece.CODEC.encodeStart(JsonOps.INSTANCE, piece).getOrThrow().getAsJsonObject();
			if (!piece.rules().isEmpty()) {
				final JsonArray rules = new JsonArray(piece.rules().size());
				for (final TvRule rule : piece.rules()) rules.add(TvCodecs.RULE.encodeStart(JsonOps.INSTANCE,
						rule).getOrThrow());
				json.add("rules", rules);
			}
			out.add(ordered(json));
		}
		return out;
	}

	private static JsonObject ordered(final JsonObject piece) {
		final JsonObject out = new JsonObject();
		// Two passes: listed keys in PIECE_ORDER order, then every other key once in its original
		// order.
		for (final String key : PIECE_ORDER) if (piece.has(key)) out.add(key, piece.get(key));
		for (final Map.Entry<String, JsonElement> entry : piece.entrySet())
				if (!out.has(entry.getKey())) out.add(entry.getKey(), entry.getValue());
		return out;
	}

	/** One image in readable form: palette and pixel rows as text, via {@code TvArtText}. */
	private static JsonObject readableArt(final TvPixelArt art, final boolean english) {
		// Gives the image in the form TvArtText turns into palette and row strings.
		final TvArtText.Art plain = TvCodes.plain(art);
		final JsonObject out = new JsonObject();
		out.addProperty("id", art.id().toString());
		out.addProperty(english ? "name" : "nome", art.name());
		out.addProperty(english ? "size" : "tamanho", art.width() + "x" + art.height());
		out.add(english ? "palette" : "paleta", strings(TvArtText.paletteEntries(art.palette())));
		// Still images get rows only; animated ones add speed, mode and one row list per frame.
		// Keys are Portuguese or English, and the reader accepts both through first().
		if (!art.animated()) {
			out.add(english ? "rows" : "linhas", strings(TvArtText.rows(plain)));
			return out;
		}
		out.addProperty(english ? "speed" : "velocidade", art.fps());
		out.addProperty(english ? "mode" : "modo", TvArtText.modeName(art.mode(), english));
		final JsonArray frames = new JsonArray(art.frames());
		for (int f = 0; f < art.frames(); f++) frames.add(strings(TvArtText.rows(plain, f)));
		out.add(english ? "frames" : "quadros", frames);
		return out;
	}

	private static JsonArray strings(final List<String> list) {
		final JsonArray out = new JsonArray(list.size());
		list.forEach(out::add);
		return out;
	}

	/** Replaces colors and UUID tuples with readable text, including the background. */
	private static void helpersOut(final JsonObject root, final boolean english) {
		// object() yields null for a missing or non-object section, and colorsOut and idOut ignore
		// null, so absent parts are skipped.
		colorsOut(object(root, "theme"), THEME_COLORS, english);
		final JsonObject background = object(root, "background");
		colorsOut(background, BACKGROUND_COLORS, english);
		idOut(background, "image");
		for (final JsonObject piece : objects(root, "pieces")) {
			final JsonObject style = object(piece, "style");
			colorsOut(style, STYLE_COLORS, english);
			idOut(style, "image");
			idOut(object(piece, "bind"), "network");
			for (final JsonObject rule : objects(piece, "rules")) {
				colorsOut(rule, RULE_COLORS, english);
				idOut(object(rule, "bind"), "network");
			}
		}
	}

	private static void colorsOut(@Nullable final JsonObject object, final Set<String> keys, final boolean english) {
		if (object == null) return;
		for (final String key : keys) {
			final JsonElement value = object.get(key);
			// Only numbers are rewritten; a value already in text is left alone.
			if (value instanceof final JsonPrimitive primitive && primitive.isNumber())
					object.addProperty(key, colorText(primitive.getAsInt(), english));
		}
	}

	/**
	 * Zero becomes "transparent" or "transparente", a theme color becomes the role prefix plus
	 * ROLES_EN or ROLES_PT at that same index, and any other value becomes TvColor.hex.
	 */
	static String colorText(final int color, final boolean english) {
		if (color == 0) return english ? "transparent" : "transparente";
		if (TvColor.isTheme(color)) return english ? "theme:" + ROLES_EN[color] : "tema:" + ROLES_PT[color];
		return TvColor.hex(color);
	}

	private static void idOut(@Nullable final JsonObject object, final String key) {
		if (object == null || !(object.get(key) instanceof final JsonArray array) || array.size() != 4) return;
		// The mask stops the low int from sign-extending: [0, -1, …] gives most =
		// 0x00000000ffffffff, while without it the OR would give -1.
		final long most = (long) array.get(0).getAsInt() << 32 | array.get(1).getAsInt() & 0xffffffffL;
		final long least = (long) array.get(2).getAsInt() << 32 | array.get(3).getAsInt() & 0xffffffffL;
		object.addProperty(key, new UUID(most, least).toString());
	}

	/** Parses and upgrades readable JSON or canonical internal layout JSON. */
	public static TvCodes.Read<TvCodes.Layout> read(final String json, final int firstLine) {
		// Nesting is counted before parsing so deep input fails fast; a StackOverflowError from
		// the parser is still caught below.
		if (TvCodeText.jsonDepth(json) > MAX_DEPTH) return TvCodes.Read.fail("code.invalid");
		final JsonElement parsed;
		try {
			parsed = JsonParser.parseString(json);
		} catch (JsonParseException | StackOverflowError e) {
			// String.valueOf guards against a null message; with no line found the error points at
			// firstLine.
			final Matcher matcher = LINE.matcher(String.valueOf(e.getMessage()));
			final int line = matcher.find() ? Integer.parseInt(matcher.group(1)) + firstLine - 1 : firstLine;
			return TvCodes.Read.fail("code.layout.json", line);
		}
		if (!(parsed instanceof final JsonObject root)) return TvCodes.Read.fail("code.invalid");
		// The pictures ride along apart from the layout and are checked one by one: a bad
		// image is dropped, never a reason to reject the layout.
		final Map<String, byte[]> data = pictureData(root);
		final int dropped;
		try {
			// fix rewrites root in place and returns how many bindings it removed.
			dropped = fix(root);
		} catch (Bad bad) {
			return TvCodes.Read.fail(bad.key, bad.args);
		}
		// result() discards the codec message, so any failure here is reported only as
		// code.invalid.
		final Optional<TvLayout> layout = TvLayout.CODEC.parse(JsonOps.INSTANCE, root).result();
		if (layout.isEmpty()) return TvCodes.Read.fail("code.invalid");
		// A missing or non-numeric area size reads as 0.
		final int w = integer(root.get("area_w"));
		final int h = integer(root.get("area_h"));
		// Only a literal JSON true keeps the theme; strings or numbers count as false.
		final boolean keepTheme = root.get("keep_theme") instanceof final JsonPrimitive keep
				&& keep.isBoolean() && keep.getAsBoolean();
		return TvCodes.Read.ok(TvCodes.Layout.of(layout.get(), w, h, keepTheme, dropped, data));
	}

	/** The {@code picture_data} array: {@code {hash, data}} pairs, bounded and tolerant. */
	private static Map<String, byte[]> pictureData(final JsonObject root) {
		// remove returns the removed element, so picture_data leaves root even when it is not an
		// array.
		if (!(root.remove("picture_data") instanceof final JsonArray list)) return Map.of();
		final Map<String, byte[]> out = new LinkedHashMap<>();
		// Stops after 64 distinct hashes; a repeated hash overwrites the earlier bytes without
		// adding an entry, and malformed items or bad base64 are skipped.
		for (int i = 0; i < list.size() && out.size() < 64; i++) {
			if (list.get(i) instanceof final JsonObject item && item.get("hash") instanceof final JsonPrimitive hash
					&& item.get("data") instanceof final JsonPrimitive bytes) try {
					out.put(hash.getAsString(), Base64.getMimeDecoder().decode(bytes.getAsString()));
			} catch (final IllegalArgumentException ignored) {}
		}
		return out;
	}

	private static int fix(final JsonObject root) throws Bad {
		final JsonObject theme = object(root, "theme");
		// Order matters: defaults are filled first, text colors converted next, and only then are
		// theme roles rejected, so "theme:text" in the theme fails with code.layout.theme_role.
		themeIn(theme);
		colorsIn(theme, THEME_COLORS);
		noRoles(theme, THEME_COLORS);
		final JsonObject background = object(root, "background");
		colorsIn(background, BACKGROUND_COLORS);
		idIn(background, "image");
		final JsonArray images = root.get("images") instanceof final JsonArray array ? array : null;
		// Each readable image is swapped for its internal form in the same slot; non-object
		// entries are left for the codec to judge, and i + 1 gives the 1-based number used in
		// labels.
		for (int i = 0; images != null && i < images.size(); i++) if (images.get(i) instanceof final JsonObject art) {
				images.set(i, artIn(art, i + 1));
		}

		int dropped = 0;
		// The list holds the live piece objects, so edits reach root; non-object entries are left
		// out, which also shifts the piece numbers in errors.
		final List<JsonObject> pieces = objects(root, "pieces");
		for (int i = 0; i < pieces.size(); i++) {
			final JsonObject piece = pieces.get(i);
			final JsonObject style = object(piece, "style");
			colorsIn(style, STYLE_COLORS);
			idIn(style, "image");
			dropped += bindIn(piece);
			for (final JsonObject rule : objects(piece, "rules")) {
				colorsIn(rule, RULE_COLORS);
				dropped += bindIn(rule);
			}
			// Validate each piece here so the error keeps its number.
			if (TvPiece.CODEC.parse(JsonOps.INSTANCE, piece).error().isPresent())
					throw new Bad("code.layout.piece", i + 1);
		}
		return dropped;
	}

	private static int bindIn(final JsonObject owner) throws Bad {
		final JsonObject bind = object(owner, "bind");
		// A bind that is not an object is removed and counted as one dropped binding; a missing
		// bind counts zero.
		if (bind == null) return owner.has("bind") ? remove(owner) : 0;
		idIn(bind, "network");
		// An invalid binding is removed rather than failing the layout, so the piece still loads
		// without it.
		return TvBinding.CODEC.parse(JsonOps.INSTANCE, bind).error().isPresent() ? remove(owner) : 0;
	}

	private static int remove(final JsonObject owner) {
		owner.remove("bind");
		return 1;
	}

	/** Missing theme colors are filled in from Graphite. */
	private static void themeIn(@Nullable final JsonObject theme) {
		if (theme == null) return;
		// A theme without a name gets an empty one before the codec sees it.
		if (!theme.has("name")) theme.addProperty("name", "");
		for (int i = 0; i < THEME_KEYS.size(); i++) if (!theme.has(THEME_KEYS.get(i)))
				theme.addProperty(THEME_KEYS.get(i), TvTheme.GRAPHITE.color(i + 1));
	}

	// Saved theme colors must be actual colors, not theme roles.
	private static void noRoles(@Nullable final JsonObject object, final Set<String> keys) throws Bad {
		if (object == null) return;
		// Only numeric values can be roles at this point, because colorsIn has already turned text
		// into numbers.
		for (final String key : keys) if (object.get(key) instanceof final JsonPrimitive primitive
					&& primitive.isNumber() && TvColor.isTheme(primitive.getAsInt()))
				throw new Bad("code.layout.theme_role", key);
	}

	private static void colorsIn(@Nullable final JsonObject object, final Set<String> keys) throws Bad {
		if (object == null) return;
		for (final String key : keys) {
			final JsonElement value = object.get(key);
			// Text is parsed by color(); numbers pass through; booleans, arrays, objects and JSON
			// null fail with their JSON text, while an absent key is fine.
			if (value instanceof final JsonPrimitive primitive && primitive.isString()) {
				object.addProperty(key, color(primitive.getAsString()));
				continue;
			}
			// Plain JSON numbers are accepted as internal colors.
			if (value != null && !(value instanceof final JsonPrimitive plain && plain.isNumber()))
					throw new Bad("code.layout.color", value.toString());
		}
	}

	static int color(final String text) throws Bad {
		// Matching ignores case and surrounding spaces; an empty string means transparent.
		final String value = text.strip().toLowerCase(Locale.ROOT);
		if (value.isEmpty() || value.equals("transparente") || value.equals("transparent")) return 0;
		final int colon = value.indexOf(':');
		if (colon > 0 && (value.startsWith("tema:") || value.startsWith("theme:"))) {
			// Replacing 'ã' lets "cartão" match "cartao", and "bg" is also accepted for role 1;
			// "Theme: Card" becomes role "card", i = 2, TvColor.theme(2).
			final String role = value.substring(colon + 1).strip().replace('\u00e3', 'a');
			for (int i = 1; i < ROLES_PT.length; i++) if (role.equals(ROLES_PT[i]) || role.equals(ROLES_EN[i])
						|| i == 1 && role.equals("bg")) return TvColor.theme(i);
			throw new Bad("code.layout.color", text);
		}
		// Anything that is neither transparent nor a theme role must be hex; otherwise the
		// original text goes into the error.
		final Integer hex = TvColor.fromHex(value);
		if (hex == null) throw new Bad("code.layout.color", text);
		return hex;
	}

	private static void idIn(@Nullable final JsonObject object, final String key) {
		// Only string ids are converted, so int arrays from internal JSON stay untouched.
		if (object == null || !(object.get(key) instanceof final JsonPrimitive primitive)
				|| !primitive.isString()) return;
		final UUID id = id(primitive.getAsString());
		final JsonArray array = new JsonArray(4);
		// Inverse of idOut: the high and low 32 bits of each half, in order.
		array.add((int) (id.getMostSignificantBits() >> 32));
		array.add((int) id.getMostSignificantBits());
		array.add((int) (id.getLeastSignificantBits() >> 32));
		array.add((int) id.getLeastSignificantBits());
		object.add(key, array);
	}

	static UUID id(final String text) {
		try {
			return UUID.fromString(text.strip());
		} catch (final IllegalArgumentException e) {
			// Text that is not a UUID becomes a name-based UUID of its UTF-8 bytes, so the same
			// name always yields the same id.
			return UUID.nameUUIDFromBytes(text.strip().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JsonElement artIn(final JsonObject art, final int number) throws Bad {
		final JsonElement rows = first(art, "linhas", "rows");
		final JsonElement frames = first(art, "quadros", "frames");
		// With no rows and no frames array the image is already internal, and only its id needs
		// converting.
		if (rows == null && !(frames instanceof JsonArray)) {
			idIn(art, "id");
			return art;
		}
		final String name = text(first(art, "nome", "name"));
		final String label = artLabel(art, name, number);

		final TvArtText.Motion motion = TvArtText.motion(nullableText(first(art, "velocidade", "speed")), 0,
			nullableText(first(art, "modo", "mode")), 0);
		if (motion.error() != null) throw artError(motion.error(), label);
		// A rows field makes a single still frame numbered 0; otherwise each frames entry is read
		// as one frame.
		final TvArtText.Parsed parsed = TvArtText.build(name, nullableText(first(art, "tamanho", "size")), 0,
				list(first(art, "paleta", "palette"), true), 0,
				rows != null ? List.of(rows(rows, 0)) : frameRows(frames.getAsJsonArray()), motion.fps(),
				motion.mode());

		if (parsed.art() == null) throw artError(parsed, label);

		// Keep the given id; without one, derive it from the name.
		final JsonElement idText = art.get("id");
		final UUID id = idText instanceof final JsonPrimitive primitive && primitive.isString()
				? id(primitive.getAsString()) : id(name);
		// Re-encoded with the image codec so the array slot holds exactly what TvLayout.CODEC
		// expects.
		return TvPixelArt.CODEC.encodeStart(JsonOps.INSTANCE, TvCodes.full(id, parsed.art())).getOrThrow();
	}

	private static List<List<TvArtText.Row>> frameRows(final JsonArray frames) {
		final List<List<TvArtText.Row>> out = new ArrayList<>(frames.size());
		for (int f = 0; f < frames.size() && f <= 64; f++)
				out.add(rows(frames.get(f), frames.size() > 1 ? f + 1 : 0));
		return out;
	}

	private static String artLabel(final JsonObject art, final String name, final int number) {
		// The label is the image name, else its id text, else "#" plus its 1-based position.
		if (!name.isBlank()) return name.strip();
		final String id = nullableText(art.get("id"));
		return id != null && !id.isBlank() ? id.strip() : "#" + number;
	}

	/** Puts the image label first in the args and maps an art error key to its layout key. */
	private static Bad artError(final TvArtText.Parsed parsed, final String label) {
		final String key = parsed.error() == null ? "code.invalid" : parsed.error();
		// Non-art keys pass through unchanged with their original arguments.
		if (!key.startsWith("code.art.")) return new Bad(key, parsed.args());
		final Object[] args = parsed.args();
		// For example code.art.color with args [a, b] becomes code.layout.art.color with [label,
		// b]; other art keys keep every argument after the label.
		final int skip = ART_LINE_ERRORS.contains(key) && args.length > 0 ? 1 : 0;
		final Object[] out = new Object[args.length - skip + 1];
		out[0] = label;
		System.arraycopy(args, skip, out, 1, args.length - skip);
		return new Bad("code.layout.art." + key.substring("code.art.".length()), out);
	}

	private static List<TvArtText.Row> rows(final JsonElement element, final int frame) {
		final List<String> lines = list(element, false);
		final List<TvArtText.Row> rows = new ArrayList<>(lines.size());
		// Rows are numbered from 1 within their frame.
		for (int i = 0; i < lines.size(); i++) rows.add(new TvArtText.Row(lines.get(i), i + 1, frame));
		return rows;
	}

	private static List<String> list(@Nullable final JsonElement element, final boolean split) {
		final List<String> out = new ArrayList<>();
		if (element instanceof final JsonArray array) {
			// Array items become text one by one, with non-primitive items as empty strings; only
			// when split is true is a lone string broken on whitespace, so a palette may be one
			// line.
			for (final JsonElement item : array) out.add(text(item));
		} else if (element != null && split && !text(element).isBlank()) out.addAll(List
				.of(text(element).strip().split("\\s+")));
		return out;
	}

	private static String text(@Nullable final JsonElement element) {
		final String text = nullableText(element);
		return text == null ? "" : text;
	}

	@Nullable
	private static String nullableText(@Nullable final JsonElement element) {
		// Objects, arrays and a missing element all give null.
		return element instanceof final JsonPrimitive primitive ? primitive.getAsString() : null;
	}

	@Nullable
	private static JsonElement first(final JsonObject object, final String pt, final String en) {
		final JsonElement value = object.get(pt);
		// When both keys are present the Portuguese one wins.
		return value != null ? value : object.get(en);
	}

	private static int integer(@Nullable final JsonElement element) {
		return element instanceof final JsonPrimitive primitive && primitive.isNumber() ? primitive.getAsInt() : 0;
	}

	@Nullable
	private static JsonObject object(@Nullable final JsonObject parent, final String key) {
		// Yields null for a null parent, a missing key or a non-object value, which lets callers
		// chain lookups without checks.
		return parent != null && parent.get(key) instanceof final JsonObject object ? object : null;
	}

	private static List<JsonObject> objects(final JsonObject parent, final String key) {
		// Returns an empty list when the key is missing or not an array, and skips non-object
		// elements.
		if (!(parent.get(key) instanceof final JsonArray array)) return List.of();
		final List<JsonObject> out = new ArrayList<>(array.size());
		for (final JsonElement element : array) if (element instanceof final JsonObject object) out.add(object);
		return out;
	}
}
