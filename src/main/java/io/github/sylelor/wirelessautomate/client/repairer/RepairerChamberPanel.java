package io.github.sylelor.wirelessautomate.client.repairer;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.repairer.render.RepairTimeline;
import io.github.sylelor.wirelessautomate.menu.RepairerMenu;
import io.github.sylelor.wirelessautomate.packet.RepairerStatePayload;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * The chamber: a ring with 8 feet, seen at a 3/4 angle, a floating orb suspended in its
 * center, and a tendril from the orb to each foot only while that line is working. On each
 * foot's pedestal sits its crystal, with a bar marking the repair in progress.
 *
 * <p>Living elements are driven by real data: the orb pulses faster while any line works,
 * tendrils follow repair progress. While no energy flows, the chamber goes cold and a message
 * stays on screen.
 */
final class RepairerChamberPanel {
    /** Ring geometry in panel coordinates, 3/4 perspective. */
    private static final int CX = RepairerLayout.CHAMBER.x() + RepairerLayout.CHAMBER.w() / 2;

    private static final int FLOOR_Y = RepairerLayout.CHAMBER.y() + 80;
    private static final int ORB_Y = RepairerLayout.CHAMBER.y() + 46;
    /**
     * The vertical radius is under half the horizontal one, which flattens the ellipse into the
     * 3/4 view. The wall at 1.12× spans about ±80 px by ±36 px and stays inside the chamber.
     */
    private static final double RX = 71;
    private static final double RY = 32;
    private static final int RING_POINTS = 96;

    private static final int[] OUTER_X = new int[RING_POINTS];
    private static final int[] OUTER_Y = new int[RING_POINTS];
    private static final int[] INNER_X = new int[RING_POINTS / 2];
    private static final int[] INNER_Y = new int[RING_POINTS / 2];
    private static final int[] FOOT_X = new int[8];
    private static final int[] FOOT_Y = new int[8];
    private static final int[] BACK_TO_FRONT = new int[8];

    /**
     * Pedestal half-width per row, top to bottom. A stepped stone block.
     */
    private static final int[] PEDESTAL = {5, 8, 9, 8, 5};

    /**
     * Width of the progress bar under each crystal, in px.
     */
    private static final int BAR_W = 16;

    static {
        // Concentric ellipses: the widest is the chamber wall, the inner one just suggests depth.
        for (int i = 0; i < RING_POINTS; i++) {
            double a = i * Math.PI * 2 / RING_POINTS;
            OUTER_X[i] = (int) Math.round(CX + RX * 1.12 * Math.cos(a));
            OUTER_Y[i] = (int) Math.round(FLOOR_Y + RY * 1.12 * Math.sin(a));
        }
        for (int i = 0; i < INNER_X.length; i++) {
            // There are half as many points, but the angle step is doubled (7.5°). The 48 inner
            // points still close a full ellipse.
            double a = i * Math.PI * 4 / RING_POINTS;
            INNER_X[i] = (int) Math.round(CX + RX * 0.62 * Math.cos(a));
            INNER_Y[i] = (int) Math.round(FLOOR_Y + RY * 0.62 * Math.sin(a));
        }
        for (int i = 0; i < 8; i++) {
            // The half-step offset keeps every foot off the exact back and front points, so the
            // feet come in left/right mirror pairs. Foot 0 sits at -67.5°, about (CX+27,
            // FLOOR_Y-30), and the rest go clockwise on screen.
            double a = i * Math.PI * 2 / 8 - Math.PI / 2 + Math.PI / 8; // half-step offset
            FOOT_X[i] = (int) Math.round(CX + RX * Math.cos(a));
            FOOT_Y[i] = (int) Math.round(FLOOR_Y + RY * Math.sin(a));
            BACK_TO_FRONT[i] = i;
        }
        // Far feet drawn first, close ones over them: insertion sort by growing Y.
        for (int i = 1; i < 8; i++) {
            // The strict < keeps sorting stable, so mirrored feet with equal Y stay in index
            // order. The result is a fixed back-to-front draw order.
            for (int j = i; j > 0 && FOOT_Y[BACK_TO_FRONT[j]] < FOOT_Y[BACK_TO_FRONT[j - 1]]; j--) {
                int swap = BACK_TO_FRONT[j];
                BACK_TO_FRONT[j] = BACK_TO_FRONT[j - 1];
                BACK_TO_FRONT[j - 1] = swap;
            }
        }
    }

    private final RepairerMenu menu;
    private int left;
    private int top;

    RepairerChamberPanel(RepairerMenu menu) {
        this.menu = menu;
    }

    void layout(int leftPos, int topPos) {
        this.left = leftPos;
        this.top = topPos;
    }

    void render(GuiGraphics g, Font font, long gameTime) {
        int x0 = left + RepairerLayout.CHAMBER.x();
        int y0 = top + RepairerLayout.CHAMBER.y();

        GuiPaint.inset(g, x0 - 1, y0 - 1, RepairerLayout.CHAMBER.w() + 2, RepairerLayout.CHAMBER.h() + 2);
        g.fillGradient(x0, y0, x0 + RepairerLayout.CHAMBER.w(), y0 + RepairerLayout.CHAMBER.h(), 0xFF120F18, 0xFF2B1D2D);

        boolean powerless = RepairerText.powerless(menu);
        // Wall: the outer ring, plus a faint dotted inner ring for depth.
        int rim = powerless ? 0x59968CAA : 0x99FF966E;
        for (int i = 0; i < RING_POINTS; i++) {
            pixel(g, OUTER_X[i], OUTER_Y[i], rim);
        }
        for (int i = 0; i < INNER_X.length; i += 2) {
            pixel(g, INNER_X[i], INNER_Y[i], GuiPaint.alpha(rim, 0x40));
        }

        boolean working = working(gameTime);
        orb(g, powerless, working, gameTime);
        // Back to front; each foot's tendril before its pedestal, so the beam starts behind it.
        for (int k = 0; k < 8; k++) {
            tendril(g, BACK_TO_FRONT[k], gameTime, powerless);
            pedestal(g, BACK_TO_FRONT[k], rim, gameTime, powerless);
        }

        if (powerless) {
            // Raised above the items so the dimming covers the crystals too.
            g.pose().pushPose();
            g.pose().translate(0, 0, 250);
            g.fill(x0, y0, x0 + RepairerLayout.CHAMBER.w(), y0 + RepairerLayout.CHAMBER.h(), 0x730A080E);
            GuiText.wrapCentered(g, font, RepairerText.key("chamber.no_energy"),
                    x0 + RepairerLayout.CHAMBER.w() / 2, y0 + RepairerLayout.CHAMBER.h() - 12,
                    RepairerLayout.CHAMBER.w() - 8, 1, 0xFFFF8A7A);
            g.pose().popPose();
        }
    }

    /** One pixel in panel coordinates. */
    private void pixel(GuiGraphics g, int x, int y, int color) {
        // All geometry arrays are panel-relative. This is the one place the screen offset gets
        // added.
        g.fill(left + x, top + y, left + x + 1, top + y + 1, color);
    }

    private boolean working(long gameTime) {
        RepairerStatePayload state = menu.state();
        if (state == null) {
            return false;
        }
        for (int line = 0; line < 8; line++) {
            // Assumes ends() and blocked() hold at least 8 entries, one per line.
            if (state.ends()[line] > 0 && !state.blocked()[line]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Floating orb: pulses fast while any line works, slowly otherwise; dim and still while
     * powerless.
     */
    private void orb(GuiGraphics g, boolean powerless, boolean working, long gameTime) {
        int glow = powerless ? 0xFF7A6E8C : 0xFFFF7A50;
        // pulse stays in 0..1. The period is about 25 ticks while working and about 105 ticks
        // idle.
        double pulse = 0.5 + 0.5 * Math.sin(gameTime * (working ? 0.25 : 0.06));
        // The swell adds up to 2 px while working, up to 1 px idle, and none while powerless.
        int swell = powerless ? 0 : (int) Math.round(pulse * (working ? 2 : 1));
        disc(g, 15 + swell, GuiPaint.alpha(glow, 0x22));
        disc(g, 10 + swell, GuiPaint.alpha(glow, 0x48));
        disc(g, 6, GuiPaint.alpha(glow, 0xA0));
        if (!powerless) {
            disc(g, 3, 0xFFFFF8E1);
        }
    }

    /**
     * Filled circle around the orb's center. Rows sized by `sqrt(r² - dy²)`.
     */
    private void disc(GuiGraphics g, int r, int color) {
        int cx = left + CX;
        int cy = top + ORB_Y;
        for (int dy = -r; dy <= r; dy++) {
            // |dy| ≤ r, so the root is never negative. For r=3, dy=2: sqrt(5) rounds to 2, giving
            // a 5 px row.
            int half = (int) Math.round(Math.sqrt(r * r - dy * dy));
            // fill's right edge is exclusive, so the +1 makes each row 2·half+1 px wide and
            // centered on cx.
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /**
     * Tendril orb->foot: exists only while that line works (not while powerless or blocked).
     * Its strength follows the repair timeline; a bright packet travels from the orb to the foot.
     */
    private void tendril(GuiGraphics g, int line, long gameTime, boolean powerless) {
        RepairerStatePayload state = menu.state();
        if (powerless || state == null || state.ends()[line] <= 0 || state.blocked()[line]) {
            return;
        }
        // Progress is treated as per-mille, as in the bar below: 1000 is full. It is scaled to
        // 0..7 for the timeline, so 500 gives s=3.5.
        double s = RepairTimeline.TOTAL * menu.progress(line, gameTime) / 1000.0;
        double strength = RepairTimeline.beam(s);
        // At 0.02 strength the body alpha would be at most round(0xC0·0.02)=4, which is
        // effectively invisible, so the draw is skipped.
        if (strength <= 0.02) {
            return;
        }
        int x1 = FOOT_X[line];
        int y1 = FOOT_Y[line] - 12; // top of the crystal, not the foot point

        double dx = x1 - CX;
        double dy = y1 - ORB_Y;
        // Clamped to at least 1 so the normal never divides by zero. This also keeps steps ≥ 1 for
        // the t = i/steps division.
        double len = Math.max(1, Math.sqrt(dx * dx + dy * dy));
        // (nx, ny) is the unit normal to the orb-to-crystal line, and the wave offset is applied
        // along it.
        double nx = -dy / len;
        double ny = dx / len;
        // The per-line phase keeps the eight tendrils from wiggling in unison.
        double time = gameTime * 0.18 + line * 1.7;
        int body = GuiPaint.alpha(0xFFFF7A50, (int) Math.round(0xC0 * strength));
        double packet = (gameTime * 0.045 + line * .31) % 1.0; // ~22 ticks per flight
        int steps = (int) Math.ceil(len);
        g.pose().pushPose();
        g.pose().translate(0, 0, 150); // over the wall
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            // The sin(t·π) envelope is zero at t=0 and t=1, so the wiggle never moves the ends off
            // the orb or the crystal. The sway stays within about 5 px.
            double wave = Math.sin(t * Math.PI) * (3.5 * Math.sin(t * 9 - time) + 1.5 * Math.sin(t * 17 + time * 1.3));
            int px = (int) Math.round(CX + dx * t + nx * wave);
            int py = (int) Math.round(ORB_Y + dy * t + ny * wave);
            double near = Math.abs(t - packet);
            // The packet lights every sample within 0.05 of its position, about a tenth of the
            // tendril's length.
            boolean lit = near < 0.05;
            pixel(g, px, py, lit ? 0xFFFFF8E1 : body);
            if (lit) {
                pixel(g, px + 1, py, GuiPaint.alpha(0xFFFF7A50, 0x80));
                pixel(g, px, py + 1, GuiPaint.alpha(0xFFFF7A50, 0x80));
            }
        }
        g.pose().popPose();
    }

    /**
     * Stepped pedestal at a foot, with its crystal on top and a progress bar below while
     * repairing.
     */
    private void pedestal(GuiGraphics g, int line, int rim, long gameTime, boolean powerless) {
        int x = left + FOOT_X[line];
        int y = top + FOOT_Y[line];

        for (int row = 0; row < PEDESTAL.length; row++) {
            int half = PEDESTAL[row];
            boolean edge = row == 0 || row == PEDESTAL.length - 1;
            // Rows run from y-2 to y+2, centered on the foot point. Top and bottom rows are solid
            // rim; the middle rows are dark with rim pixels at both ends.
            g.fill(x - half, y - 2 + row, x + half + 1, y - 1 + row, edge ? rim : 0xB30A080E);
            if (!edge) {
                g.fill(x - half, y - 2 + row, x - half + 1, y - 1 + row, rim);
                g.fill(x + half, y - 2 + row, x + half + 1, y - 1 + row, rim);
            }
        }

        // Crystal centered above the pedestal.
        ItemStack crystal = menu.getSlot(line).getItem();
        if (crystal.isEmpty()) {
            return;
        }
        g.renderItem(crystal, x - 8, y - 17);

        RepairerStatePayload state = menu.state();
        // The crystal shows even when idle. The bar appears only once the line has a repair (ends
        // > 0).
        if (state == null || state.ends()[line] <= 0) {
            return;
        }
        // For example, progress 500 fills round(16·0.5) = 8 px of the 16 px bar.
        int filled = Math.round(BAR_W * menu.progress(line, gameTime) / 1000f);
        // Blocked takes precedence over powerless when picking the color.
        int color = state.blocked()[line] ? GuiPaint.WARN : powerless ? GuiPaint.MUTED : GuiPaint.ACCENT;
        g.pose().pushPose();
        g.pose().translate(0, 0, 200);
        g.fill(x - 8, y + 4, x + 8, y + 6, 0xB30A080E);
        g.fill(x - 8, y + 4, x - 8 + filled, y + 6, color);
        g.pose().popPose();
    }
}
