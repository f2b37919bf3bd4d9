// Stand-in for Minecraft's ComponentSerialization: the component codec (string or map with text/translate, style and extra) and its stream codecs.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads and writes components through DataFixerUpper codecs. A bare string becomes a literal. A
 * list is parsed element by element, and the later elements are appended to a copy of the first. A
 * map must carry text or translate, plus optional style keys and extra children. Writing collapses
 * an unstyled literal with no siblings to a bare string and otherwise builds a map with the same
 * keys; every stream codec here wraps CODEC.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.recursive("Component", ComponentSerialization::createCodec);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistriesTrusted(CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> TRUSTED_OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(TRUSTED_STREAM_CODEC);
    /**
     * Here the flat codec is simply CODEC itself, unlike the game, where it stores the whole
     * component as one JSON string.
     */
    public static final Codec<Component> FLAT_CODEC = CODEC;

    private ComponentSerialization() { }

    private static Codec<Component> createCodec(Codec<Component> self) {
        return new Codec<>() {
            @Override public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) { return read(self, ops, input).map(c -> Pair.of(c, ops.empty())); }
            @Override public <T> DataResult<T> encode(Component c, DynamicOps<T> ops, T prefix) { return write(self, ops, c); }
        };
    }

    private static <T> DataResult<Component> read(Codec<Component> self, DynamicOps<T> ops, T input) {
        Optional<String> s = ops.getStringValue(input).result();
        if (s.isPresent()) return DataResult.success(Component.literal(s.get()));
        Optional<List<T>> list = ops.getStream(input).result().map(st -> st.toList());
        if (list.isPresent() && ops.getMap(input).isError()) {
            if (list.get().isEmpty()) return DataResult.error(() -> "Empty component list");
            MutableComponent first = null;
            for (T e : list.get()) {
                DataResult<Component> r = self.parse(ops, e);
                if (r.isError()) return r;
                if (first == null) first = r.getOrThrow().copy(); else first.append(r.getOrThrow());
            }
            return DataResult.success(first);
        }
        return ops.getMap(input).flatMap(m -> readMap(self, ops, m));
    }
    private static <T> DataResult<Component> readMap(Codec<Component> self, DynamicOps<T> ops, MapLike<T> m) {
        MutableComponent c;
        if (m.get("text") != null) {
            DataResult<String> t = ops.getStringValue(m.get("text"));
            if (t.isError()) return DataResult.error(() -> "text: not a string");
            c = Component.literal(t.getOrThrow());
        } else if (m.get("translate") != null) {
            DataResult<String> key = ops.getStringValue(m.get("translate"));
            if (key.isError()) return DataResult.error(() -> "translate: not a string");
            String fallback = m.get("fallback") == null ? null : ops.getStringValue(m.get("fallback")).result().orElse(null);
            List<Object> args = new ArrayList<>();
            if (m.get("with") != null) {
                DataResult<List<T>> with = ops.getStream(m.get("with")).map(st -> st.toList());
                if (with.isError()) return DataResult.error(() -> "with: not a list");
                for (T a : with.getOrThrow()) {
                    DataResult<Object> arg = readArg(self, ops, a);
                    if (arg.isError()) return DataResult.error(arg.error().get().messageSupplier());
                    args.add(arg.getOrThrow());
                }
            }
            c = MutableComponent.create(new TranslatableContents(key.getOrThrow(), fallback, args.isEmpty() ? TranslatableContents.NO_ARGS : args.toArray()));
        } else {
            // Only text and translate contents are understood here. The game's codec also reads
            // keybind, score, selector and nbt contents, which this stub rejects with this error.
            return DataResult.error(() -> "Unknown component contents: " + m);
        }
        DataResult<Style> style = readStyle(ops, m);
        if (style.isError()) return DataResult.error(style.error().get().messageSupplier());
        c.setStyle(style.getOrThrow());
        if (m.get("extra") != null) {
            DataResult<List<T>> extra = ops.getStream(m.get("extra")).map(st -> st.toList());
            if (extra.isError()) return DataResult.error(() -> "extra: not a list");
            for (T e : extra.getOrThrow()) {
                DataResult<Component> r = self.parse(ops, e);
                if (r.isError()) return r;
                c.append(r.getOrThrow());
            }
        }
        return DataResult.success(c);
    }
    private static <T> DataResult<Object> readArg(Codec<Component> self, DynamicOps<T> ops, T a) {
        Optional<String> s = ops.getStringValue(a).result();
        if (s.isPresent()) return DataResult.success(s.get());
        if (ops.getMap(a).isSuccess() || ops.getStream(a).isSuccess()) return self.parse(ops, a).map(c -> c);
        Optional<Number> n = ops.getNumberValue(a).result();
        if (n.isPresent()) return DataResult.success(n.get());
        return ops.getBooleanValue(a).map(b -> b);
    }
    /**
     * Click and hover events are neither read here nor written by write, unlike the game's style
     * codec, which carries both, so a component passed through this stub loses them.
     */
    private static <T> DataResult<Style> readStyle(DynamicOps<T> ops, MapLike<T> m) {
        Style s = Style.EMPTY;
        if (m.get("color") != null) {
            DataResult<TextColor> c = ops.getStringValue(m.get("color")).flatMap(TextColor::parseColor);
            if (c.isError()) return DataResult.error(c.error().get().messageSupplier());
            s = s.withColor(c.getOrThrow());
        }
        s = s.withBold(bool(ops, m, "bold")).withItalic(bool(ops, m, "italic")).withUnderlined(bool(ops, m, "underlined"))
                .withStrikethrough(bool(ops, m, "strikethrough")).withObfuscated(bool(ops, m, "obfuscated"));
        if (m.get("insertion") != null) s = s.withInsertion(ops.getStringValue(m.get("insertion")).result().orElse(null));
        if (m.get("font") != null) s = s.withFont(ops.getStringValue(m.get("font")).result().map(ResourceLocation::tryParse).orElse(null));
        return DataResult.success(s);
    }
    private static <T> Boolean bool(DynamicOps<T> ops, MapLike<T> m, String key) { T v = m.get(key); return v == null ? null : ops.getBooleanValue(v).result().orElse(null); }

    private static <T> DataResult<T> write(Codec<Component> self, DynamicOps<T> ops, Component c) {
        if (c.getContents() instanceof PlainTextContents p && c.getStyle().isEmpty() && c.getSiblings().isEmpty()) return DataResult.success(ops.createString(p.text()));
        Map<String, T> out = new LinkedHashMap<>();
        if (c.getContents() instanceof PlainTextContents p) out.put("text", ops.createString(p.text()));
        else if (c.getContents() instanceof TranslatableContents t) {
            out.put("translate", ops.createString(t.getKey()));
            if (t.getFallback() != null) out.put("fallback", ops.createString(t.getFallback()));
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object a : t.getArgs()) {
                    if (a instanceof Component ac) {
                        DataResult<T> r = self.encodeStart(ops, ac);
                        if (r.isError()) return r;
                        args.add(r.getOrThrow());
                    } else if (a instanceof Integer i) args.add(ops.createInt(i));
                    else if (a instanceof Long l) args.add(ops.createLong(l));
                    else if (a instanceof Short sh) args.add(ops.createShort(sh));
                    else if (a instanceof Byte by) args.add(ops.createByte(by));
                    else if (a instanceof Float f) args.add(ops.createFloat(f));
                    else if (a instanceof Number n) args.add(ops.createDouble(n.doubleValue()));
                    else if (a instanceof Boolean b) args.add(ops.createBoolean(b));
                    else args.add(ops.createString(String.valueOf(a)));
                }
                out.put("with", ops.createList(args.stream()));
            }
        } else {
            // Contents other than literal and translatable are flattened to their visited plain
            // text under text, where the game writes each kind of contents in its own form.
            // Contents whose visit never calls the consumer come out as an empty string.
            out.put("text", ops.createString(c.getContents() == null ? "" : getPlain(c.getContents())));
        }
        Style s = c.getStyle();
        if (s.getColor() != null) out.put("color", ops.createString(s.getColor().serialize()));
        putBool(ops, out, "bold", s.rawBold());
        putBool(ops, out, "italic", s.rawItalic());
        putBool(ops, out, "underlined", s.rawUnderlined());
        putBool(ops, out, "strikethrough", s.rawStrikethrough());
        putBool(ops, out, "obfuscated", s.rawObfuscated());
        if (s.getInsertion() != null) out.put("insertion", ops.createString(s.getInsertion()));
        if (s.rawFont() != null) out.put("font", ops.createString(s.rawFont().toString()));
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sib : c.getSiblings()) {
                DataResult<T> r = self.encodeStart(ops, sib);
                if (r.isError()) return r;
                extra.add(r.getOrThrow());
            }
            out.put("extra", ops.createList(extra.stream()));
        }
        return DataResult.success(ops.createMap(out.entrySet().stream().map(e -> Pair.of(ops.createString(e.getKey()), e.getValue()))));
    }
    private static String getPlain(ComponentContents contents) {
        StringBuilder b = new StringBuilder();
        contents.visit(s -> { b.append(s); return Optional.empty(); });
        return b.toString();
    }
    private static <T> void putBool(DynamicOps<T> ops, Map<String, T> out, String key, Boolean v) { if (v != null) out.put(key, ops.createBoolean(v)); }
}
