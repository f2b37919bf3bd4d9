// Stand-in for Minecraft's MutableComponent: a component whose style and siblings can be changed (methods return this).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

/**
 * Holds contents, a mutable sibling list and a replaceable style. Every setter changes this
 * instance and returns it, and the visual-order text is cached until Language.getInstance()
 * returns a different object.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;
    private FormattedCharSequence visualOrderText = FormattedCharSequence.EMPTY;
    private Language decomposedWith;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) { this.contents = contents; this.siblings = siblings; this.style = style; }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY); }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(String text) { return text.isEmpty() ? this : append(Component.literal(text)); }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> f) { return setStyle(f.apply(style)); }
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }
    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public FormattedCharSequence getVisualOrderText() {
        Language lang = Language.getInstance();
        if (decomposedWith != lang) { visualOrderText = lang.getVisualOrder(this); decomposedWith = lang; }
        return visualOrderText;
    }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && contents.equals(m.contents) && style.equals(m.style) && siblings.equals(m.siblings);
    }
    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder(contents.toString());
        if (!style.isEmpty()) b.append("[style=").append(style).append(']');
        if (!siblings.isEmpty()) b.append("[siblings=").append(siblings).append(']');
        return b.toString();
    }
}
