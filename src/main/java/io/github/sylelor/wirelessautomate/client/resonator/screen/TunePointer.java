/*
 * Draws the tuning band: an inset strip, a shaded target plateau, and candidate ticks at 0.5 MHz
 * steps from -2 to +2 that `PointerScale` filters and sizes. Below it go whole-number labels, then
 * the deviation needle and the tuned lamp. `layout` must run first to set the origin. `lastSide`
 * carries over between frames. It remembers which side the needle last sat on, so that without a
 * signal the needle wobbles on that side.
 */
package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Tuning band with its scale ticks, the deviation pointer and the tuned lamp. */
final class TunePointer {
    private static final int BAND_H = 14;
    /**
     * Wobble without a signal is ±0.06 MHz. At 90 ms per radian, one swing lasts about 565 ms.
     */
    private static final double JITTER_MHZ = 0.06D;
    private static final double JITTER_MS = 90.0D;

    private final ResonatorMenu menu;

    private int left;
    private int top;
    /**
     * Starts at -1. Positive steps set it to -1, negative steps to +1, and zero steps leave it
     * unchanged.
     */
    private int lastSide = -1;

    TunePointer(ResonatorMenu menu) {
        this.menu = menu;
    }

    void layout(int originX, int originY) {
        this.left = originX;
        this.top = originY;
    }

    void render(GuiGraphics graphics, Font font, int mouseX, int mouseY, float partial) {
        int sx = this.left + CoreScreenLayout.POINTER.x();
        int sy = this.top + CoreScreenLayout.POINTER.y();
        int sw = CoreScreenLayout.POINTER.w();

        GuiPaint.inset(graphics, sx, sy, sw, BAND_H);
        int[] target = PointerScale.plateau(sw);
        graphics.fill(sx + target[0], sy, sx + target[1], sy + BAND_H, GuiPaint.alpha(GuiPaint.OK, 56));
        // Integer tenths avoid floating-point drift. The loop yields nine candidates, -2.0 to +2.0
        // in 0.5 steps.
        for (int tenth = -20; tenth <= 20; tenth += 5) {
            double mhz = tenth / 10.0D;
            if (!PointerScale.isTick(mhz)) {
                continue;
            }
            int tx = sx + PointerScale.x(sw, mhz);
            boolean major = PointerScale.isMajor(mhz);
            graphics.fill(tx, sy + (major ? 9 : 11), tx + 1, sy + BAND_H, GuiPaint.MUTED);
            if (major) {
                // Integer division truncates toward zero, so tenth 15 gives 1 and -15 gives -1.
                GuiPaint.textCentered(graphics, font, Component.literal(label(tenth / 10)),
                        tx + 1, sy + BAND_H + 1, GuiPaint.MUTED);
            }
        }

        ResonatorStatePayload state = this.menu.state();
        if (state != null) {
            pointer(graphics, font, sx, sy, sw, state.deviationSteps());
        }
        // Called even when the state is null; the lamp then shows as off.
        lamp(graphics, font, state);
    }

    private void pointer(GuiGraphics graphics, Font font, int sx, int sy, int sw, int steps) {
        boolean signal = steps != 999;
        double mhz = PointerScale.pointerMhz(steps);
        if (signal) {
            if (steps != 0) {
                this.lastSide = steps > 0 ? -1 : 1;
            }
        } else {
            // The value from `pointerMhz` is mirrored to `lastSide`, a sine wobble is added, and
            // the result is clamped to the ±2 MHz scale.
            mhz = this.lastSide * mhz + Math.sin(Util.getMillis() / JITTER_MS) * JITTER_MHZ;
            mhz = Math.max(-2.0D, Math.min(2.0D, mhz));
        }

        int nx = sx + PointerScale.x(sw, mhz);
        // The needle is 2 px wide and inset 1 px from the band's top and bottom.
        graphics.fill(nx - 1, sy + 1, nx + 1, sy + BAND_H - 1,
                signal ? GuiPaint.ACCENT : GuiPaint.DISABLED);
        if (!signal) {
            GuiText.draw(graphics, font, ResonatorText.key("pointer.no_signal"),
                    sx + 4, sy + 3, sw - 8, GuiPaint.MUTED);
        }
    }

    private void lamp(GuiGraphics graphics, Font font, ResonatorStatePayload state) {
        int lx = this.left + CoreScreenLayout.LAMP.x();
        int ly = this.top + CoreScreenLayout.LAMP.y();
        boolean on = state != null && state.tuned();
        int color = on ? GuiPaint.OK : GuiPaint.DISABLED;
        if (on) {
            // A 9 px halo, shifted up-left by one pixel, surrounds the 7 px ring. The 5 px fill
            // sits one pixel inside the ring.
            disc(graphics, lx - 1, ly - 1, 9, GuiPaint.alpha(GuiPaint.OK, 64));
        }
        disc(graphics, lx, ly, 7, GuiPaint.RING);
        disc(graphics, lx + 1, ly + 1, 5, color);
        GuiText.draw(graphics, font, ResonatorText.key("lamp"),
                lx + 11, ly, CoreScreenLayout.LAMP.w() - 11, on ? GuiPaint.OK : GuiPaint.MUTED);
    }

    private static void disc(GuiGraphics graphics, int x, int y, int size, int color) {
        double radius = size / 2.0D;
        for (int py = 0; py < size; py++) {
            double dy = py + 0.5D - radius;
            // Half-width of the circle at this row's center. For size 7, row 0 has dy -3, half
            // 1.80 and inset 2, so it fills 3 pixels.
            double half = Math.sqrt(Math.max(0.0D, radius * radius - dy * dy));
            int inset = (int) Math.round(radius - half);
            graphics.fill(x + inset, y + py, x + size - inset, y + py + 1, color);
        }
    }

    private static String label(int mhz) {
        // Negative labels use the typographic minus sign rather than a hyphen.
        return mhz == 0 ? "0" : (mhz > 0 ? "+" : "−") + Math.abs(mhz);
    }
}
