package io.github.sylelor.wirelessautomate.client;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text that never spills out of its room: cut with an ellipsis or wrapped onto a capped number of
 * lines. Every text cut while drawing is remembered for the current frame (screens call
 * {@link #beginFrame()} first), so the screen can show the whole text as a tooltip and the
 * end-to-end checks can count what was cut.
 */
public final class GuiText {

    /** Step between wrapped lines. */
    private static final int LINE_STEP = 10;
    private static final String DOTS = "…";

    /** A text measured for a room: what is shown, its width and whether it was cut. */
    public record Fitted(Component full, FormattedCharSequence shown, int width, boolean cut) {}

    /** One cut text drawn this frame, in screen coordinates. */
    private record Clip(int x, int y, int w, int h, Component full) {}

    private static final List<Clip> CLIPS = new ArrayList<>();

    private GuiText() {}

    /** Forgets the previous frame's cut texts. */
    public static void beginFrame() {
        CLIPS.clear();
    }

    public static Fitted fit(Font font, Component text, int maxW) {
        int full = font.width(text);
        if (full <= maxW) return new Fitted(text, text.getVisualOrderText(), full, false);
        FormattedCharSequence shown = GuiPaint.ellipsize(font, text, Math.max(0, maxW));
        return new Fitted(text, shown, Math.min(maxW, font.width(shown)), true);
    }

    public static Fitted fit(Font font, String text, int maxW) {
        return fit(font, Component.literal(text), maxW);
    }

    /** Draws a fitted text; a cut one is remembered for its tooltip. */
    public static void draw(GuiGraphics g, Font font, Fitted text, int x, int y, int color) {
        g.drawString(font, text.shown(), x, y, color, false);
        if (text.cut()) remember(g, x, y, Math.max(1, text.width()), font.lineHeight, text.full());
    }

    /** Draws a text cut to {@code maxW}. */
    public static void draw(GuiGraphics g, Font font, Component text, int x, int y, int maxW, int color) {
        draw(g, font, fit(font, text, maxW), x, y, color);
    }

    /** Lines the text takes at width {@code w}, at most {@code maxLines}. */
    public static int lineCount(Font font, Component text, int w, int maxLines) {
        return Math.min(Math.max(1, maxLines), Math.max(1, font.split(text, Math.max(1, w)).size()));
    }

    /**
     * Word-wraps onto at most {@code maxLines} lines, the last one cut with an ellipsis when the
     * text is longer. Returns the height used (10 px a line).
     */
    public static int wrap(GuiGraphics g, Font font, Component text, int x, int y, int w, int maxLines, int color) {
        List<FormattedCharSequence> lines = lines(font, text, w, maxLines);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i), x, y + i * LINE_STEP, color, false);
        }
        if (cut(font, text, w, maxLines)) {
            int last = lines.size() - 1;
            remember(g, x, y + last * LINE_STEP, Math.max(1, font.width(lines.get(last))), font.lineHeight, text);
        }
        return lines.size() * LINE_STEP;
    }

    /** Like {@link #wrap} with every line centred on {@code cx}. */
    public static void wrapCentered(GuiGraphics g, Font font, Component text, int cx, int y, int w, int maxLines,
            int color) {
        List<FormattedCharSequence> lines = lines(font, text, w, maxLines);
        for (int i = 0; i < lines.size(); i++) {
            int lw = font.width(lines.get(i));
            g.drawString(font, lines.get(i), cx - lw / 2, y + i * LINE_STEP, color, false);
        }
        if (cut(font, text, w, maxLines)) {
            int last = lines.size() - 1;
            int lw = Math.max(1, font.width(lines.get(last)));
            remember(g, cx - lw / 2, y + last * LINE_STEP, lw, font.lineHeight, text);
        }
    }

    private static boolean cut(Font font, Component text, int w, int maxLines) {
        List<FormattedCharSequence> all = font.split(text, Math.max(1, w));
        if (all.size() > Math.max(1, maxLines)) return true;
        for (FormattedCharSequence line : all) if (font.width(line) > w) return true;
        return false;
    }

    private static List<FormattedCharSequence> lines(Font font, Component text, int w, int maxLines) {
        int max = Math.max(1, maxLines);
        List<FormattedCharSequence> all = font.split(text, Math.max(1, w));
        if (all.isEmpty()) return List.of(FormattedCharSequence.EMPTY);
        List<FormattedCharSequence> out = new ArrayList<>(all.subList(0, Math.min(max, all.size())));
        if (all.size() > max) {
            // The last shown line carries the rest of the text, cut with an ellipsis.
            StringBuilder rest = new StringBuilder();
            for (int i = max - 1; i < all.size(); i++) {
                if (i > max - 1) rest.append(' ');
                rest.append(plain(all.get(i)));
            }
            out.set(max - 1, GuiPaint.ellipsize(font,
                    Component.literal(rest.toString()).withStyle(text.getStyle()), w));
        } else {
            for (int i = 0; i < out.size(); i++) {
                if (font.width(out.get(i)) > w) {
                    out.set(i, GuiPaint.ellipsize(font,
                            Component.literal(plain(out.get(i))).withStyle(text.getStyle()), w));
                }
            }
        }
        return out;
    }

    private static String plain(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }

    /** Records a cut text in screen coordinates, through the current pose. */
    private static void remember(GuiGraphics g, int x, int y, int w, int h, Component full) {
        Vector4f a = new Vector4f(x, y, 0, 1).mul(g.pose().last().pose());
        Vector4f b = new Vector4f(x + w, y + h, 0, 1).mul(g.pose().last().pose());
        int x0 = Math.round(Math.min(a.x, b.x));
        int y0 = Math.round(Math.min(a.y, b.y));
        CLIPS.add(new Clip(x0, y0, Math.max(1, Math.round(Math.abs(b.x - a.x))),
                Math.max(1, Math.round(Math.abs(b.y - a.y))), full));
    }

    /** The whole text of the cut text under the mouse this frame, the last drawn winning. */
    @Nullable
    public static Component clipAt(double mouseX, double mouseY) {
        for (int i = CLIPS.size() - 1; i >= 0; i--) {
            Clip c = CLIPS.get(i);
            if (mouseX >= c.x && mouseX < c.x + c.w && mouseY >= c.y && mouseY < c.y + c.h) return c.full;
        }
        return null;
    }

    /** How many texts were cut this frame. */
    public static int clipCount() {
        return CLIPS.size();
    }

    /** The centre of every cut text of this frame. */
    public static List<int[]> clipCenters() {
        List<int[]> out = new ArrayList<>(CLIPS.size());
        for (Clip c : CLIPS) out.add(new int[] {c.x + c.w / 2, c.y + c.h / 2});
        return out;
    }

    public static int @Nullable [] firstClipCenter() {
        return CLIPS.isEmpty() ? null : new int[] {CLIPS.get(0).x + CLIPS.get(0).w / 2, CLIPS.get(0).y + CLIPS.get(0).h / 2};
    }
}
