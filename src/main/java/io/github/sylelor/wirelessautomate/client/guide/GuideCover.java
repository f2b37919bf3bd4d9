/*
 * Lays out and draws the cover sheet: a large title, a subtitle, a ringed seal holding the router
 * item, the search field, and either a hint or a result summary. The constructor wraps and centres
 * all text once and records overflow messages for problems(). draw() then places that text using
 * the live state of a GuideSearchBox. Coordinates are cover units across width W, and the seal
 * rings come from per-row spans computed once.
 */
package io.github.sylelor.wirelessautomate.client.guide;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.client.guide.layout.GuideMetrics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

final class GuideCover {

    private static final int W = 232;
    private static final int TITLE_SCALE = 3;
    private static final int SEAL_CX = 116, SEAL_CY = 122;
    private static final int[] BRASS_RING = ringSpans(18);
    private static final int[] LEAF_RING = ringSpans(21);
    private static final int SEAL_TOP = 80;

    private static final int SEARCH_Y = 192;
    private static final int HINT_Y = 212, HINT_STEP = 10;

    private static final int FOCUS = 0xFFF0603E;

    private final List<FormattedCharSequence> title, subtitle;
    private final int[] titleX, subtitleX;
    private final int subtitleY;
    private final FormattedCharSequence search;
    private final List<FormattedCharSequence> hint;
    private final ItemStack seal;
    private final List<String> problems = new ArrayList<>();

    GuideCover(Font font) {
        // The title is drawn at scale 3, so it wraps at W/3, 77 units, and its x offsets are in
        // scaled units.
        this.title = font.split(Component.translatable("gui.wirelessautomate.guide.cover.title"),
                (int) (W / (double) TITLE_SCALE));
        this.titleX = centered(font, title, (int) (W / (double) TITLE_SCALE));
        // The scaled title starts at y 2, which is 6 unscaled, and the subtitle sits 4 below the
        // last title line. With one title line and a line height of 9, that is 6 plus 27 plus 4,
        // giving 37.
        this.subtitleY = 6 + title.size() * font.lineHeight * TITLE_SCALE + 4;

        this.subtitle = font.split(Component.translatable("gui.wirelessautomate.guide.cover.subtitle"), W);
        this.subtitleX = centered(font, subtitle, W);
        if (subtitleY + subtitle.size() * 10 > SEAL_TOP)
            problems.add("o título e o subtítulo da folha de rosto chegam no selo (até "
                    + (subtitleY + subtitle.size() * 10) + ", o selo começa em " + SEAL_TOP + ")");

        Component searchText = Component.translatable("gui.wirelessautomate.guide.cover.search");
        List<FormattedCharSequence> searchLines = font.split(searchText, 224);
        // Only the first line of the placeholder is kept; a longer text is reported rather than
        // wrapped.
        this.search = searchLines.isEmpty() ? FormattedCharSequence.EMPTY : searchLines.get(0);
        if (searchLines.size() > 1)
            problems.add("o texto da busca \"" + searchText.getString() + "\" não cabe numa linha");

        Component hintText = Component.translatable("gui.wirelessautomate.guide.cover.hint",
                GuideKeys.OPEN_GUIDE.getTranslatedKeyMessage());
        this.hint = font.split(hintText, W);
        if (HINT_Y + hint.size() * 10 > GuideMetrics.SHEET_H)
            problems.add("a dica \"" + hintText.getString()
                    + "\" passa do pé da folha de rosto (" + hint.size() + " linhas)");

        this.seal = GuideInk.stack("wirelessautomate:router", "");
    }

    private static int[] centered(Font font, List<FormattedCharSequence> lines, int width) {
        int[] x = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++)
            x[i] = (width - font.width(lines.get(i))) / 2;
        return x;
    }

    List<String> problems() {
        return problems;
    }

    /**
     * Hit test for the search row in cover units: the full width, and y from 188 up to but not
     * including 206.
     */
    static boolean onField(double ux, double uy) {
        return ux >= 0 && ux < W && uy >= SEARCH_Y - 4 && uy < SEARCH_Y + 14;
    }

    void draw(GuiGraphics g, Font font, GuideSearchBox box) {
        PoseStack pose = g.pose();

        pose.pushPose();
        pose.scale(TITLE_SCALE, TITLE_SCALE, 1.0F);
        int y = 2;
        for (int i = 0; i < title.size(); i++) {
            g.drawString(font, title.get(i), titleX[i], y, GuideInk.TEXT, false);
            y += font.lineHeight;
        }
        pose.popPose();
        for (int i = 0; i < subtitle.size(); i++)
            g.drawString(font, subtitle.get(i), subtitleX[i], subtitleY + i * 10, GuideInk.FAINT, false);

        // The radius-21 leaf ring goes down first, then the radius-18 brass ring inside it, then
        // the 48-unit item centred over both.
        drawRing(g, LEAF_RING, GuideInk.LEAF);
        drawRing(g, BRASS_RING, GuideInk.BRASS);
        GuidePainter.item(g, seal, SEAL_CX - 24, SEAL_CY - 24, 48);

        GuidePainter.ornament(g, 0, 176, W);

        if (box.isEmpty())
            g.drawString(font, search, 4, SEARCH_Y, GuideInk.FAINT, false);
        else
            g.drawString(font, box.queryText(), 4, SEARCH_Y, GuideInk.TEXT, false);
        // The caret shows for 500 ms out of every 1000 and sits just after the typed text.
        if (box.focused() && Util.getMillis() / 500 % 2 == 0)
            g.fill(5 + box.queryWidth(), SEARCH_Y - 1, 7 + box.queryWidth(), SEARCH_Y + 9, GuideInk.TEXT);
        g.fill(0, 203, W, 205, box.focused() ? FOCUS : GuideInk.LEAF);

        // The hint shows while the field is empty or nothing matched; otherwise the box's count
        // and range lines replace it.
        if (box.isEmpty() || box.total() == 0) {
            for (int i = 0; i < hint.size(); i++)
                g.drawString(font, hint.get(i), 0, HINT_Y + i * HINT_STEP, GuideInk.FAINT, false);
        } else {
            g.drawString(font, box.count(), 0, HINT_Y, GuideInk.FAINT, false);
            g.drawString(font, box.range(), 0, HINT_Y + HINT_STEP, GuideInk.FAINT, false);
        }
    }

    // Per row: two horizontal spans [start, end) of a one-texel ring of radius r.
    private static int[] ringSpans(int r) {
        int[] spans = new int[(2 * r + 1) * 4];
        for (int dy = -r; dy <= r; dy++) {
            // outer is the last column whose distance stays within r plus a half. inner is the
            // first column at or beyond r minus a half. Top and bottom rows have no inner edge
            // (-1), so they become one solid span from -outer to outer, with the second span left
            // as 0, 0. For r 18, row 0 gives [-18,-17) and [18,19), one texel on each side. Row 18
            // leaves 18.25 under the root, so outer is 4 and the single span is [-4,5).
            int outer = (int) Math.floor(Math.sqrt((r + 0.5) * (r + 0.5) - dy * dy));
            double in = (r - 0.5) * (r - 0.5) - dy * dy;
            int inner = in < 0 ? -1 : (int) Math.ceil(Math.sqrt(in));
            int at = (dy + r) * 4;
            spans[at] = -outer;
            spans[at + 1] = inner < 0 ? outer + 1 : -inner + 1;
            spans[at + 2] = inner < 0 ? 0 : inner;
            spans[at + 3] = inner < 0 ? 0 : outer + 1;
        }
        return spans;
    }

    private static void drawRing(GuiGraphics g, int[] spans, int color) {
        // The array holds 8r plus 4 values, so dividing by 8 recovers r. Each texel becomes a
        // 2-by-2 unit block around the seal centre.
        int r = spans.length / 8;
        for (int row = 0; row < spans.length / 4; row++) {
            int y = SEAL_CY + (row - r) * 2;
            int at = row * 4;
            g.fill(SEAL_CX + spans[at] * 2, y, SEAL_CX + spans[at + 1] * 2, y + 2, color);
            if (spans[at + 3] > spans[at + 2])
                g.fill(SEAL_CX + spans[at + 2] * 2, y, SEAL_CX + spans[at + 3] * 2, y + 2, color);
        }
    }

}
