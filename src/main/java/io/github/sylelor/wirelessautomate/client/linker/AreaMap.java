/*
 * Draws the Linker screen's map column from a LinkerSnapshot. render paints an inset box sized by
 * the owning screen. Inside it goes either the scaled area, when a first corner is set and the
 * player is in the same dimension, or the status text centred in the box. Below the box come the
 * status line, an optional detail line and the last outcome. paintArea maps block X/Z onto pixels
 * with one uniform scale, so the area keeps its proportions, and centres it before drawing machine
 * dots, corner markers and the router.
 */
package io.github.sylelor.wirelessautomate.client.linker;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.linker.LinkerProblem;
import io.github.sylelor.wirelessautomate.menu.LinkerSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The right column of the Linker screen: a top-down map of the marked area (corners, machines as
 * dots, the router when it falls inside the view), then the status lines and the last outcome.
 */
final class AreaMap {
    /** Blank border around the area inside the map box, in pixels. */
    private static final int PAD = 6;

    private final LinkerScreen screen;

    AreaMap(LinkerScreen screen) {
        this.screen = screen;
    }

    void render(GuiGraphics g, LinkerSnapshot s, int x, int y) {
        Font font = Minecraft.getInstance().font;
        // Width and height come from the screen so the map follows its layout.
        int w = screen.rw(), h = screen.mapH();
        GuiPaint.inset(g, x, y, w, h);
        // Without a first corner, or from another dimension, there are no coordinates to map, so
        // the status text fills the box instead.
        if (s.first().isPresent() && !s.otherDimension()) {
            paintArea(g, s, x, y, w, h);
        } else {
            GuiText.wrapCentered(g, font, LinkerText.status(s), x + w / 2, y + h / 2 - 8, w - 10, 2, GuiPaint.MUTED);
        }

        // Text starts 4 pixels under the box, and each drawn line moves the next one down 11
        // pixels, so a missing detail line leaves no gap.
        int lineY = y + h + 4;
        GuiText.draw(g, font, LinkerText.status(s), x, lineY, w, LinkerText.statusColor(s));
        lineY += 11;
        Component detail = LinkerText.detail(s);
        if (detail != null) {
            GuiText.draw(g, font, detail, x, lineY, w, GuiPaint.WARN);
            lineY += 11;
        }
        if (s.outcome().isPresent()) {
            LinkerSnapshot.Outcome outcome = s.outcome().get();
            GuiText.draw(g, font, LinkerText.outcomeText(outcome), x, lineY, w, GuiPaint.OK);
            lineY += 11;
            Component why = LinkerText.outcomeDetail(outcome);
            if (why != null) GuiText.draw(g, font, why, x, lineY, w, GuiPaint.MUTED);
        }
    }

    /** The area scaled to fit the box, north up. */
    private void paintArea(GuiGraphics g, LinkerSnapshot s, int x, int y, int w, int h) {
        // With only one corner marked, b falls back to a and the area is that single block.
        BlockPos a = s.first().get(), b = s.second().orElse(a);
        int minX = Math.min(a.getX(), b.getX()), maxX = Math.max(a.getX(), b.getX());
        int minZ = Math.min(a.getZ(), b.getZ()), maxZ = Math.max(a.getZ(), b.getZ());
        // Both corners are inclusive, hence the +1: corners at x=10 and x=14 give spanX 5.
        int spanX = maxX - minX + 1, spanZ = maxZ - minZ + 1;
        // The smaller ratio keeps the whole area inside the box less PAD on each side; e.g. w=100,
        // h=80, spanX=20, spanZ=5 gives min(88/20, 68/5) = min(4.4, 13.6) = 4.4 pixels per block.
        float scale = Math.min((w - 2f * PAD) / spanX, (h - 2f * PAD) / spanZ);
        // At least one pixel each way, so a very large area still shows.
        int areaW = Math.max(1, Math.round(spanX * scale)), areaH = Math.max(1, Math.round(spanZ * scale));
        int left = x + (w - areaW) / 2, top = y + (h - areaH) / 2;
        // An INCOMPLETE area gets the accent fill but, by the check below, a warning outline; only
        // NONE gets both in accent.
        int fill = s.problem() == LinkerProblem.NONE || s.problem() == LinkerProblem.INCOMPLETE
                ? GuiPaint.alpha(GuiPaint.ACCENT, 0x30) : GuiPaint.alpha(GuiPaint.WARN, 0x30);
        g.fill(left, top, left + areaW, top + areaH, fill);
        GuiPaint.outline(g, left, top, areaW, areaH, s.problem() == LinkerProblem.NONE ? GuiPaint.ACCENT : GuiPaint.WARN);

        // The machine dot is the per-block scale rounded and held to 1–3 pixels.
        int dot = Math.max(1, Math.min(3, Math.round(scale)));
        int dotColor = s.unlink() ? GuiPaint.DANGER : GuiPaint.OK;
        for (LinkerSnapshot.Dot d : s.machines()) {
            // The +0.5 puts the point at the block's middle, and subtracting dot/2 centres the dot
            // square on it.
            int px = left + Math.round((d.x() - minX + 0.5f) * scale) - dot / 2;
            int pz = top + Math.round((d.z() - minZ + 0.5f) * scale) - dot / 2;
            g.fill(px, pz, px + dot, pz + dot, dotColor);
        }
        corner(g, left + Math.round((a.getX() - minX + 0.5f) * scale), top + Math.round((a.getZ() - minZ + 0.5f) * scale));
        if (s.second().isPresent()) {
            corner(g, left + Math.round((b.getX() - minX + 0.5f) * scale), top + Math.round((b.getZ() - minZ + 0.5f) * scale));
        }
        LinkerSnapshot.RouterInfo router = s.router();
        if (router.ready()) {
            int rx = left + Math.round((router.pos().getX() - minX + 0.5f) * scale);
            int rz = top + Math.round((router.pos().getZ() - minZ + 0.5f) * scale);
            // The router can lie outside the marked area, so it is drawn only when its point falls
            // inside the map box.
            if (rx >= x && rx < x + w && rz >= y && rz < y + h) GuiPaint.dot(g, rx - 2, rz - 2, GuiPaint.ACCENT_DEEP);
        }
    }

    /**
     * A 5×5 outer square with a 3×3 inner square, both centred on (cx, cy).
     */
    private static void corner(GuiGraphics g, int cx, int cy) {
        g.fill(cx - 2, cy - 2, cx + 3, cy + 3, GuiPaint.ACCENT_DEEP);
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, GuiPaint.SELECTED_TEXT);
    }
}
