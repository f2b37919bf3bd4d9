// Stand-in for Minecraft's Component: styled text made of contents and sibling components.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();
    FormattedCharSequence getVisualOrderText();

    @Override default String getString() { return FormattedText.super.getString(); }
    default String getString(int maxLength) {
        StringBuilder b = new StringBuilder();
        visit(s -> {
            int left = maxLength - b.length();
            if (left <= 0) return STOP_ITERATION;
            b.append(s.length() <= left ? s : s.substring(0, left));
            return Optional.empty();
        });
        return b.toString();
    }
    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }
    default MutableComponent copy() { return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle()); }

    @Override default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component c : getSiblings()) { r = c.visit(consumer, style); if (r.isPresent()) return r; }
        return Optional.empty();
    }
    @Override default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) return r;
        for (Component c : getSiblings()) { r = c.visit(consumer); if (r.isPresent()) return r; }
        return Optional.empty();
    }
    default List<Component> toFlatList() { return toFlatList(Style.EMPTY); }
    default List<Component> toFlatList(Style style) {
        List<Component> out = new ArrayList<>();
        visit((s, text) -> { if (!text.isEmpty()) out.add(literal(text).withStyle(s)); return Optional.empty(); }, style);
        return out;
    }
    default boolean contains(Component other) {
        if (equals(other)) return true;
        List<Component> mine = toFlatList(), theirs = other.toFlatList(getStyle());
        return java.util.Collections.indexOfSubList(mine, theirs) != -1;
    }

    static Component nullToEmpty(String s) { return s != null ? literal(s) : CommonComponents.EMPTY; }
    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS)); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
    static MutableComponent translatableEscape(String key, Object... args) {
        // This stub converts the non-primitive, non-Component arguments in a clone of the array,
        // so the caller's array keeps its original objects. Minecraft instead writes the
        // String.valueOf results back into the passed array before building the translatable
        // component.
        Object[] a = args.clone();
        for (int i = 0; i < a.length; i++) if (!TranslatableContents.isAllowedPrimitiveArgument(a[i]) && !(a[i] instanceof Component)) a[i] = String.valueOf(a[i]);
        return translatable(key, a);
    }
    static MutableComponent translatableWithFallback(String key, String fallback) { return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS)); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.create(new TranslatableContents(key, fallback, args)); }
    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }
    static Component translationArg(Message message) { return message instanceof Component c ? c : literal(message.getString()); }
    static Component translationArg(java.util.UUID id) { return literal(id.toString()); }
    static Component translationArg(net.minecraft.resources.ResourceLocation id) { return literal(id.toString()); }
    static Component translationArg(net.minecraft.world.level.ChunkPos pos) { return literal(pos.toString()); }

    /** JSON form of components (the same structure as ComponentSerialization.CODEC). */
    class Serializer {
        private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
        private Serializer() { }
        public static com.google.gson.JsonElement serialize(Component c, net.minecraft.core.HolderLookup.Provider registries) {
            return ComponentSerialization.CODEC.encodeStart(net.minecraft.resources.RegistryOps.create(com.mojang.serialization.JsonOps.INSTANCE, registries), c).getOrThrow(com.google.gson.JsonParseException::new);
        }
        public static String toJson(Component c, net.minecraft.core.HolderLookup.Provider registries) { return GSON.toJson(serialize(c, registries)); }
        public static MutableComponent fromJson(com.google.gson.JsonElement json, net.minecraft.core.HolderLookup.Provider registries) {
            return json == null ? null : ComponentSerialization.CODEC.parse(net.minecraft.resources.RegistryOps.create(com.mojang.serialization.JsonOps.INSTANCE, registries), json).getOrThrow(com.google.gson.JsonParseException::new).copy();
        }
        public static MutableComponent fromJson(String json, net.minecraft.core.HolderLookup.Provider registries) { return fromJson(com.google.gson.JsonParser.parseString(json), registries); }
    }
}
