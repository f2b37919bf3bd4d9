/*
 * Draws an oscilloscope panel: a dark grid, then a trace whose sine amplitude grows with the
 * resonator's efficiency while its jitter shrinks by the same amount, with a status line on top.
 * `layout` must run before `render`, because it sets the origin that every coordinate is offset
 * from. Each `render` reads the menu state afresh. A null state shows only a loading label. The
 * clock from `Util.getMillis` drives both the smooth phase and a 50 ms frame counter that reseeds
 * the random noise.
 */
package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Oscilloscope face showing detuning noise and the tuned-state wave. */
final class ScopeView {
    /**
     * Scales the column angle so the trace spans 6π radians, which is three full sine cycles
     * across the width.
     */
    private static final double PERIODS = 6.0D;
    /**
     * Phase advances this many radians per second, so the wave scrolls steadily with wall-clock
     * time.
     */
    private static final double PHASE_SPEED = 6.0D;
    /**
     * Column index is multiplied by this before feeding the jitter sines, so they ripple faster
     * than one step per pixel.
     */
    private static final double CANVAS_PX = 4.0D;

    private final ResonatorMenu menu;

    private int left;
    private int top;

    ScopeView(ResonatorMenu menu) {
        this.menu = menu;
    }

    void layout(int originX, int originY) {
        this.left = originX;
        this.top = originY;
    }

    void render(GuiGraphics graphics, Font font, int mouseX, int mouseY, float partial) {
        int sx = this.left + CoreScreenLayout.SCOPE.x();
        int sy = this.top + CoreScreenLayout.SCOPE.y();
        int sw = CoreScreenLayout.SCOPE.w();
        int sh = CoreScreenLayout.SCOPE.h();

        graphics.fill(sx, sy, sx + sw, sy + sh, -15001312);
        // Interior grid lines split the width into tenths and the height into fifths; the edges
        // are left to the outline.
        for (int i = 1; i < 10; i++) {
            int gx = sx + Math.round(sw * i / 10.0F);
            graphics.fill(gx, sy, gx + 1, sy + sh, -13685707);
        }
        for (int i = 1; i < 5; i++) {
            int gy = sy + Math.round(sh * i / 5.0F);
            graphics.fill(sx, gy, sx + sw, gy + 1, -13685707);
        }
        GuiPaint.outline(graphics, sx, sy, sw, sh, GuiPaint.DARK_TEXT);

        ResonatorStatePayload state = this.menu.state();

        if (state == null) {
            GuiText.draw(graphics, font, ResonatorText.key("loading"),
                    sx + 4, sy + 4, sw - 8, -7411487);
            return;
        }

        // A deviation of 999 marks no signal, which forces efficiency to 0. Otherwise permille is
        // clamped to [0, 1], so 750 becomes 0.75.
        boolean signal = state.deviationSteps() != 999;
        double efficiency = signal ? Math.max(0.0D, Math.min(1.0D, state.efficiencyPermille() / 1000.0D)) : 0.0D;

        long now = Util.getMillis();
        double phase = now / 1000.0D * PHASE_SPEED;
        // Frame number changes every 50 ms and seeds `random`, so the noise stays steady within a
        // frame.
        long frame = now / 50L;
        wave(graphics, sx, sy, sw, sh, efficiency, phase, frame);

        GuiText.draw(graphics, font, ResonatorText.scope(state.deviationSteps(), state.tuned()),
                sx + 4, sy + 4, sw - 8, -7411487);
    }

    private static void wave(GuiGraphics graphics, int sx, int sy, int sw, int sh,
            double efficiency, double phase, long frame) {
        // With sh = 50 and efficiency 1, amp is 17 px and noise is 0, giving a pure sine. With
        // efficiency 0, the sine flattens and only jitter remains.
        double amp = 0.34 * sh * efficiency;
        double noise = 1.0D - efficiency;
        int previous = -1;
        for (int cx = 1; cx < sw - 1; cx++) {
            double angle = (double) cx / sw * Math.PI * PERIODS + phase;
            double xpx = cx * CANVAS_PX;
            double wave = Math.sin(angle) * amp;
            double jitter = noise * (Math.sin(xpx * 0.23 + phase * 7.0) * 0.45
                    + Math.sin(xpx * 0.57 - phase * 13.0) * 0.30
                    + (random(cx, frame) - 0.5) * 0.70);
            // Subtracted from the midline because screen y grows downward.
            double cy = sh / 2.0 - (wave + jitter * sh * 0.26);
            // Clamped to 1..sh-2 so the trace stays inside the one-pixel outline.
            int ei = Math.max(1, Math.min(sh - 2, (int) Math.round(cy)));
            // Each column fills from the previous sample to this one, so steep steps stay
            // connected. The first column draws a single pixel.
            int lo = previous < 0 ? ei : Math.min(previous, ei);
            int hi = previous < 0 ? ei : Math.max(previous, ei);
            graphics.fill(sx + cx, sy + lo, sx + cx + 1, sy + hi + 1, -7411487);
            previous = ei;
        }
    }

    /** Deterministic per-column, per-frame noise in [0, 1). */
    private static double random(int column, long frame) {
        // Mixes column and frame with multiply and xor-shift steps. Equal inputs always give the
        // same value.
        long h = column * -7046029254386353131L + frame * -4417276706812531889L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        // Keeps the top 53 bits and scales them by 2^-53, giving a value in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }
}
