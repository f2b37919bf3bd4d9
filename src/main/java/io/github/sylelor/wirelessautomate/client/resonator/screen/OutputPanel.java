/*
 * Draws the resonator's output column from the menu's state payload each frame and answers its
 * hover tooltips. layout must run first, because row, bar, the ceiling notch and every hit test
 * add the stored left and top to CoreScreenLayout's relative rectangles. Without state, the rows
 * show captions only, both bars stay empty, the notch is skipped and tooltip returns null.
 * fraction and clamp01 keep every bar fill and notch position within the bar's inner width.
 */
package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The output column: Efficiency, Generation and Energy rows, the efficiency and energy bars,
 * and the energy-port hint. Abbreviated values are shown in the rows; the tooltips carry the
 * exact grouped numbers.
 */
final class OutputPanel {

    /** How far the ceiling notch reaches above and below the efficiency bar. */
    private static final int MARK_OUT = 2;

    private final ResonatorMenu menu;
    private int left;
    private int top;

    OutputPanel(ResonatorMenu menu) {
        this.menu = menu;
    }

    void layout(int leftPos, int topPos) {
        left = leftPos;
        top = topPos;
    }

    void render(GuiGraphics g, Font font, int mouseX, int mouseY, float partialTick) {
        ResonatorStatePayload s = menu.state();
        Component efficiency = s == null ? null : Component.literal(ResonatorText.percent(s.efficiencyPermille()));
        row(g, font, CoreScreenLayout.EFFICIENCY, ResonatorText.key("efficiency"), efficiency);
        // OK colour from 95%, warning colour from 75%, accent colour below.
        double eff = s == null ? 0 : clamp01(s.efficiencyPermille() / 1000.0);
        int fill = eff >= 0.95 ? GuiPaint.OK : eff >= 0.75 ? GuiPaint.WARN : GuiPaint.ACCENT;
        bar(g, CoreScreenLayout.EFFICIENCY_BAR, eff, fill);
        if (s != null) {
            // A 1px notch at the efficiency ceiling, reaching past the bar on both sides.
            int inner = CoreScreenLayout.EFFICIENCY_BAR.w() - 2;
            int mark = left + CoreScreenLayout.EFFICIENCY_BAR.x() + 1
                    + (int) Math.round(inner * clamp01(s.ceilingPermille() / 1000.0));
            int ty = top + CoreScreenLayout.EFFICIENCY_BAR.y();
            g.fill(mark, ty - MARK_OUT, mark + 1, ty + CoreScreenLayout.EFFICIENCY_BAR.h() + MARK_OUT, GuiPaint.FG);
        }

        Component generation = s == null ? null
                : ResonatorText.key("generation.value", ResonatorText.fe(s.generation()));
        row(g, font, CoreScreenLayout.GENERATION, ResonatorText.key("generation"), generation);

        Component energy = s == null ? null : ResonatorText.key("energy.value",
                ResonatorText.fe(s.energy()), ResonatorText.fe(s.capacity()));
        row(g, font, CoreScreenLayout.ENERGY, ResonatorText.key("energy"), energy);
        bar(g, CoreScreenLayout.ENERGY_BAR, s == null ? 0 : fraction(s.energy(), s.capacity()), GuiPaint.WARN);

        GuiText.draw(g, font, ResonatorText.key("energy.hint"),
                left + CoreScreenLayout.ENERGY_HINT.x(), top + CoreScreenLayout.ENERGY_HINT.y(),
                CoreScreenLayout.ENERGY_HINT.w(), GuiPaint.MUTED);
    }

    /** Tooltip for the efficiency bar, the generation row or the energy row and bar;
     * {@code null} elsewhere. */
    @Nullable
    List<Component> tooltip(int mouseX, int mouseY) {
        ResonatorStatePayload s = menu.state();
        if (s == null) {
            return null;
        }
        CoreScreenLayout.Rect bar = CoreScreenLayout.EFFICIENCY_BAR;
        // The hover area reaches 2px above and below the bar, matching how far the ceiling notch
        // sticks out, so hovering the notch also shows this tooltip.
        boolean overBar = mouseX >= left + bar.x() && mouseX < left + bar.x() + bar.w()
                && mouseY >= top + bar.y() - 2 && mouseY < top + bar.y() + bar.h() + 2;
        // Checks run in this order (efficiency bar, then generation, then energy), and the first
        // match answers.
        if (overBar) {
            return ResonatorText.tip(ResonatorText.key("efficiency.tooltip"),
                    ResonatorText.key("efficiency.tooltip.ceiling"));
        }
        if (CoreScreenLayout.GENERATION.contains(left, top, mouseX, mouseY)) {
            return ResonatorText.tip(
                    ResonatorText.key("generation.tooltip", TierCoreItem.grouped(s.generation())),
                    ResonatorText.key("generation.tooltip.max", TierCoreItem.grouped(s.maxGeneration())));
        }
        if (CoreScreenLayout.ENERGY.contains(left, top, mouseX, mouseY)
                || CoreScreenLayout.ENERGY_BAR.contains(left, top, mouseX, mouseY)) {
            // Rounded whole percent of capacity; a capacity of zero or less gives 0 through
            // fraction().
            int pct = (int) Math.round(100 * fraction(s.energy(), s.capacity()));
            return ResonatorText.tip(
                    ResonatorText.key("energy.tooltip", TierCoreItem.grouped(s.energy()),
                            TierCoreItem.grouped(s.capacity())),
                    ResonatorText.key("energy.tooltip.port", pct));
        }
        return null;
    }

    /** One caption+value row: the caption is always whole, the value yields first. */
    private void row(GuiGraphics g, Font font, CoreScreenLayout.Rect r, Component caption, @Nullable Component value) {
        int x = left + r.x();
        int y = top + r.y();
        // The caption width is capped at the row width, so the space left for the value is
        // measured against what is actually drawn.
        int capW = Math.min(font.width(caption), r.w());
        GuiText.draw(g, font, caption, x, y, r.w(), GuiPaint.MUTED);
        if (value == null) {
            return;
        }
        // The value needs a 6px gap after the caption. If it fits, it is right-aligned to the
        // row's end.
        int room = r.w() - capW - 6;
        if (font.width(value) <= room) {
            GuiPaint.textRight(g, font, value, x + r.w(), y, GuiPaint.FG);
        } else {
            // Too wide to right-align: clip it into the space after the caption.
            GuiText.draw(g, font, value, x + capW + 6, y, room, GuiPaint.FG);
        }
    }

    private void bar(GuiGraphics g, CoreScreenLayout.Rect r, double fraction, int color) {
        int x = left + r.x();
        int y = top + r.y();
        GuiPaint.box(g, x, y, r.w(), r.h(), GuiPaint.INSET, GuiPaint.LINE);
        // The fill spans the inner width (w-2) times the clamped fraction, rounded. A fraction of
        // 0.5 on a 100px bar fills 49px, and a zero fill draws nothing.
        int fill = (int) Math.round((r.w() - 2) * clamp01(fraction));
        if (fill > 0) {
            g.fill(x + 1, y + 1, x + 1 + fill, y + r.h() - 1, color);
        }
    }

    private static double fraction(long value, long total) {
        // A capacity of zero or less yields 0 instead of dividing by zero. For example, 500 of
        // 1000 gives 0.5, and 1500 of 1000 is clamped to 1.
        return total <= 0 ? 0 : clamp01(value / (double) total);
    }

    private static double clamp01(double value) {
        // Limits the value to the range 0..1, so out-of-range permille or energy values never
        // overdraw a bar.
        return Math.max(0, Math.min(1, value));
    }
}
