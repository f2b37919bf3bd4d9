// Stand-in for Minecraft's ComponentUtils: joining and wrapping helpers for components.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.function.Function;
import net.minecraft.ChatFormatting;

/**
 * Joins components with a separator, gray by default. An empty collection gives a new empty
 * component and a single item gives a copy of its mapped component, so separators appear only
 * between two or more items.
 */
public final class ComponentUtils {
    public static final String DEFAULT_SEPARATOR_TEXT = ", ";
    public static final Component DEFAULT_SEPARATOR = Component.literal(DEFAULT_SEPARATOR_TEXT).withStyle(ChatFormatting.GRAY);
    public static final Component DEFAULT_NO_STYLE_SEPARATOR = Component.literal(DEFAULT_SEPARATOR_TEXT);

    private ComponentUtils() { }

    public static MutableComponent mergeStyles(MutableComponent c, Style style) {
        if (style.isEmpty()) return c;
        Style own = c.getStyle();
        return own.isEmpty() ? c.setStyle(style) : own.equals(style) ? c : c.setStyle(own.applyTo(style));
    }
    public static MutableComponent wrapInSquareBrackets(Component c) { return Component.translatable("chat.square_brackets", c); }
    public static MutableComponent formatList(Collection<? extends Component> items) { return formatList(items, DEFAULT_SEPARATOR, (Component c) -> c); }
    public static Component formatList(Collection<? extends Component> items, Component separator) { return formatList(items, separator, c -> c); }
    public static <T> MutableComponent formatList(Collection<? extends T> items, Function<T, Component> f) { return formatList(items, DEFAULT_SEPARATOR, f); }
    public static <T> MutableComponent formatList(Collection<? extends T> items, Component separator, Function<T, Component> f) {
        if (items.isEmpty()) return Component.empty();
        if (items.size() == 1) return f.apply(items.iterator().next()).copy();
        MutableComponent out = Component.empty();
        boolean first = true;
        for (T t : items) {
            if (!first) out.append(separator);
            out.append(f.apply(t));
            first = false;
        }
        return out;
    }
    public static <T extends Comparable<T>> MutableComponent formatAndSortList(Collection<T> items, Function<T, Component> f) {
        java.util.List<T> sorted = new java.util.ArrayList<>(items);
        sorted.sort(null);
        return formatList(sorted, f);
    }
}
