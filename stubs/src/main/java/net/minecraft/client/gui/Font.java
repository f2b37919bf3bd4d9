// Stand-in for Minecraft's Font: measures text at each glyph's width (narrow glyphs narrower), wraps and cuts by that width; draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width in GUI pixels of a usual character (glyph plus spacing). */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public int width(String text) {
        // Widths come from the StringSplitter's fixed table with style ignored, not from loaded
        // glyph metrics, so bold text measures the same as plain text.
        return text == null ? 0 : splitter.stringWidth(text);
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(StringSplitter.plain(text));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : splitter.wrap(text.getString(), maxWidth)) {
            out.add(FormattedCharSequence.forward(line, Style.EMPTY));
        }
        return out;
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return lineHeight * splitter.wrap(text, maxWidth).size();
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return wordWrapHeight(text.getString(), maxWidth);
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        return tail ? splitter.plainTailByWidth(text, maxWidth, Style.EMPTY)
                : splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return splitter.headByWidth(text, maxWidth, Style.EMPTY);
    }

    public FormattedText ellipsize(FormattedText text, int maxWidth) {
        if (width(text) <= maxWidth) return text;
        String cut = splitter.plainHeadByWidth(text.getString(), maxWidth - width("..."), Style.EMPTY);
        return FormattedText.of(cut + "...");
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public boolean isBidirectional() {
        // Always false, and the shaping method returns the text unchanged, where the game answers
        // by the text direction of the selected language.
        return false;
    }

    public String bidirectionalShaping(String text) {
        return text;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        // Nothing is written to the buffer; only the end x worked out from the measured width is
        // returned.
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight, boolean bidirectional) {
        return drawInBatch(text, x, y, color, dropShadow, pose, buffer, mode, backgroundColor, packedLight);
    }

    public int drawInBatch(net.minecraft.network.chat.Component text, float x, float y, int color, boolean dropShadow,
            Matrix4f pose, MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
