package io.github.sylelor.wirelessautomate.client.guide;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylelor.wirelessautomate.client.guide.doc.SceneNote;
import io.github.sylelor.wirelessautomate.client.guide.doc.Span;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The notes of a scene: outlined blocks and lines, projected to the screen, hit tested and drawn. */
final class SceneNotes {

    /**
     * Boxes are the OnBlock notes and lines are all the others. Note i has slot i if it is a box,
     * or boxes + j if it is line j; color, light, text and hovered all use this slot.
     */
    private final int boxes, lines;
    // Per-note arrays, boxes first, then lines.
    private final int[] boxAt;         // boxes * 3 block coordinates
    private final float[] lineAt;      // lines * 6 world coordinates of both ends
    private final float[] thickness;   // lines * world-space band width
    @Nullable private final Component[] text;
    private final float[] boxPts;      // screen: box * 16 (xy per projected corner)
    private final float[] linePts;     // screen: line * 4 (ax ay bx by)

    private SceneNotes(List<SceneNote> notes) {
        int b = 0;
        // Counting comes first so that every array can be sized exactly before the filling pass.
        for (var n : notes) if (n instanceof SceneNote.OnBlock) b++;
        boxes = b;
        lines = notes.size() - b;
        boxAt = new int[boxes * 3];
        lineAt = new float[lines * 6];
        thickness = new float[lines];
        color = new int[boxes + lines];
        light = new int[boxes + lines];
        text = new Component[boxes + lines];
        boxPts = new float[boxes * 16];
        boxDepth = new float[boxes];
        linePts = new float[lines * 4];
        int bi = 0, li = 0;
        for (var n : notes) {
            int slot;
            String c;
            if (n instanceof SceneNote.OnBlock o) {
                slot = bi;
                boxAt[bi * 3] = o.x();
                boxAt[bi * 3 + 1] = o.y();
                boxAt[bi * 3 + 2] = o.z();
                c = o.color();
                bi++;
            } else {
                // Any note that is not OnBlock is cast to OnLine, so a third kind would throw
                // ClassCastException here.
                var o = (SceneNote.OnLine) n;
                slot = boxes + li;
                float[] v = {
                        (float) o.from().x(), (float) o.from().y(), (float) o.from().z(),
                        (float) o.to().x(), (float) o.to().y(), (float) o.to().z()};
                System.arraycopy(v, 0, lineAt, li * 6, 6);
                thickness[li] = (float) o.thickness();
                c = o.color();
                li++;
            }
            // The slot keeps color, light and text aligned: boxes take 0..boxes-1 and lines
            // follow.
            color[slot] = SceneHit.color(c);
            light[slot] = SceneHit.lighter(color[slot]);
            text[slot] = text(n.text());
        }
    }

    private static final float OUTLINE_PX = 2f;
    private static final float HOVER_PX = 3f;

    /** How far a box outline sits outside its block, in blocks. */
    static final float GROW = 0.01f;
    /** Screen distance within which a line counts as hovered. */
    static final double LINE_HIT = 4.0;
    /** Minimum width of a line, in pixels. */
    private static final float MIN_LINE_PX = 1f;

    /** Shared instance for a scene without notes. */
    static final SceneNotes NONE = new SceneNotes(List.of());

    /**
     * An empty list returns the shared NONE, so scenes without notes allocate nothing.
     */
    static SceneNotes of(List<SceneNote> notes) {
        return notes.isEmpty() ? NONE : new SceneNotes(notes);
    }

    boolean isEmpty() {
        return boxes + lines == 0;
    }

    /** Plain text of the spans with whitespace collapsed; null when nothing is left. */
    @Nullable
    private static Component text(List<Span> spans) {
        var sb = new StringBuilder();
        for (var s : spans) {
            switch (s) {
                case Span.Text t -> sb.append(t.text());
                case Span.Bold t -> sb.append(t.text());
                case Span.Code t -> sb.append(t.text());
                case Span.Link t -> sb.append(t.text());
                default -> {}
            }
        }
        String t = sb.toString().strip().replaceAll("\\s+", " ");
        return t.isEmpty() ? null : Component.literal(t);
    }

    /** View version last projected; -1 before the first projection. */
    private int seen = -1;

    /** Recompute the screen points only when the view version changed. */
    void project(Matrix4f view, int version, float blockUnits) {
        // blockUnits is stored only when the version changes, so a new blockUnits must arrive with
        // a new version.
        if (seen == version) return;
        seen = version;
        block = blockUnits;
        for (int i = 0; i < boxes; i++) {
            // Each box grows by GROW on every side. A block at x = 3 spans 2.99 to 4.01, a size of
            // 1.02, so the outline sits just outside the faces.
            float x = boxAt[i * 3] - GROW, y = boxAt[i * 3 + 1] - GROW, z = boxAt[i * 3 + 2] - GROW;
            float size = 1f + 2 * GROW;
            // Bits 0, 1 and 2 of c choose the far side in x, y and z. Corner c goes to boxPts[i*16
            // + c*2], the corner numbering that SceneHit.EDGES indexes.
            for (int c = 0; c < 8; c++) {
                view.transformPosition(
                        x + ((c & 1) == 0 ? 0 : size), y + ((c & 2) == 0 ? 0 : size),
                        z + ((c & 4) == 0 ? 0 : size), P);
                boxPts[i * 16 + c * 2] = P.x;
                boxPts[i * 16 + c * 2 + 1] = P.y;
            }
            // The depth of the box centre decides which box wins when several boxes overlap under
            // the pointer.
            view.transformPosition(x + size / 2f, y + size / 2f, z + size / 2f, P);
            boxDepth[i] = P.z;
        }
        for (int i = 0; i < lines; i++) {
            view.transformPosition(lineAt[i * 6], lineAt[i * 6 + 1], lineAt[i * 6 + 2], P);
            linePts[i * 4] = P.x;
            linePts[i * 4 + 1] = P.y;
            view.transformPosition(lineAt[i * 6 + 3], lineAt[i * 6 + 4], lineAt[i * 6 + 5], P);
            linePts[i * 4 + 2] = P.x;
            linePts[i * 4 + 3] = P.y;
        }
    }

    /**
     * This is a scratch vector shared by all instances, so projection must stay on one thread and
     * must not nest.
     */
    private static final Vector3f P = new Vector3f();

    private double hoverX = Double.NaN, hoverY = Double.NaN;
    private int hoverSeen = -1;
    private int hovered = -1; // boxes first, then lines

    /** Same point within the same view keeps the previous answer. */
    void hover(double ux, double uy) {
        // NaN never equals anything, so a NaN hoverX always forces a recompute; clearHover relies
        // on this.
        if (ux == hoverX && uy == hoverY && hoverSeen == seen) return;
        hoverX = ux;
        hoverY = uy;
        hoverSeen = seen;
        hovered = -1;
        // Before the first projection the screen points are all zero, so nothing can be hovered.
        if (seen < 0) return;
        // Boxes take precedence over lines; among boxes the one with the largest depth wins.
        float best = -Float.MAX_VALUE;
        for (int i = 0; i < boxes; i++) {
            // Because the test is <=, when two boxes have equal depth the earlier box keeps the
            // hover.
            if (boxDepth[i] <= best || !SceneHit.inBox(boxPts, i * 16, ux, uy)) continue;
            best = boxDepth[i];
            hovered = i;
        }
        if (hovered >= 0) return;
        // A line counts only within LINE_HIT (4) screen units. Because the test is <=, a later
        // line at the same distance replaces an earlier one.
        double near = LINE_HIT;
        for (int i = 0; i < lines; i++) {
            int o = i * 4;
            double d = SceneHit.segment(ux, uy, linePts[o], linePts[o + 1], linePts[o + 2], linePts[o + 3]);
            if (d <= near) {
                near = d;
                hovered = boxes + i;
            }
        }
    }

    /** Forgets the hovered note and forces the next hover to recompute. */
    void clearHover() {
        // Resetting hoverX alone is enough to make the next hover miss the cache.
        hovered = -1;
        hoverX = Double.NaN;
    }

    @Nullable
    Component hoveredText() {
        return hovered < 0 ? null : text[hovered];
    }

    /** Colour of each note, and the lighter one used while it is hovered. */
    private final int[] color, light;
    private float block;

    /** Draws every box as an outline and every line as a band; the hovered note is lighter and wider. */
    void draw(GuiGraphics g, float unitsPerPx) {
        var vc = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = g.pose().last().pose();
        for (int i = 0; i < boxes; i++) {
            boolean on = i == hovered;
            // Pixel widths become units here. An unhovered outline is 2 px, so half = 1 *
            // unitsPerPx on each side of the edge.
            float half = (on ? HOVER_PX : OUTLINE_PX) * unitsPerPx / 2f;
            int c = on ? light[i] : color[i];
            int o = i * 16;
            // A box has 12 edges, given as 24 corner indices taken in pairs.
            for (int e = 0; e < 24; e += 2) {
                int a = o + SceneHit.EDGES[e] * 2, b = o + SceneHit.EDGES[e + 1] * 2;
                band(vc, m, boxPts[a], boxPts[a + 1], boxPts[b], boxPts[b + 1], half, c);
            }
        }
        for (int i = 0; i < lines; i++) {
            boolean on = boxes + i == hovered;
            // Never thinner than MIN_LINE_PX on screen; the hovered line is one pixel wider.
            float w = Math.max(thickness[i] * block, MIN_LINE_PX * unitsPerPx) + (on ? unitsPerPx : 0);
            int o = i * 4;
            band(vc, m, linePts[o], linePts[o + 1], linePts[o + 2], linePts[o + 3],
                    w / 2f, on ? light[boxes + i] : color[boxes + i]);
        }
        // Flushing puts the bands on screen before whatever the caller draws next.
        g.flush();
    }

    private static void band(VertexConsumer vc, Matrix4f m,
                             float ax, float ay, float bx, float by, float half, int c) {
        float dx = bx - ax, dy = by - ay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A near-zero length would make the division below blow up, so such a segment draws
        // nothing.
        if (len < 1e-4f) return;
        // (dx, dy) is now the direction scaled to half the width, and (-dy, dx) is the
        // perpendicular of the same length.
        dx = dx / len * half;
        dy = dy / len * half;
        // Extend each end by half the width so adjoining bands meet at the corners.
        ax -= dx;
        ay -= dy;
        bx += dx;
        by += dy;
        // The four corners go around the band in order: a left, b left, b right, a right.
        vc.addVertex(m, ax - dy, ay + dx, 0f).setColor(c);
        vc.addVertex(m, bx - dy, by + dx, 0f).setColor(c);
        vc.addVertex(m, bx + dy, by - dx, 0f).setColor(c);
        vc.addVertex(m, ax + dy, ay - dx, 0f).setColor(c);
    }
    /** Projected depth of each box centre, filled by {@link #project}. */
    private final float[] boxDepth;

    /**
     * This returns the mean of the eight projected corners of the first box whose collapsed note
     * text equals label. It returns null before any projection or when no box matches.
     */
    float @Nullable [] boxCenter(String label) {
        if (seen < 0) return null;
        for (int i = 0; i < boxes; i++) {
            if (text[i] == null || !text[i].getString().equals(label)) continue;
            float x = 0, y = 0;
            for (int c = 0; c < 8; c++) {
                x += boxPts[i * 16 + c * 2];
                y += boxPts[i * 16 + c * 2 + 1];
            }
            return new float[]{x / 8, y / 8};
        }
        return null;
    }

}
