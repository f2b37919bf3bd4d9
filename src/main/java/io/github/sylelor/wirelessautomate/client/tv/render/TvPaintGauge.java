package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Draws a GAUGE part of a piece: a dial drawn as an arc, the track first and
 * the value's arc over it. The arc is split into quads at a fixed angular
 * step, so the segment count adapts to the sweep, not the radius.
 */
final class TvPaintGauge {
    /** A fixed visual step: small dials stay smooth, big dials stay cheap. */
    private static final double STEP_DEGREES = 3.0;

    private TvPaintGauge() {}

    static void paint(GuiGraphics g, TvPiece piece, TvPartStyle part, double fraction,
                              int rawFill, int rawTrack) {
        float cx = piece.x() + piece.width() / 2f;
        float cy = piece.y() + piece.height() / 2f;
        float outer = Math.min(piece.width(), piece.height()) / 2f;
        // A thickness larger than the radius clamps to 0 and draws a solid wedge.
        float inner = Math.max(0f, outer - part.thickness());
        // Centred sweep with the gap at the bottom: 90° is straight down in
        // screen space, and a 270° gauge opens exactly there.
        double start = 90.0 + (360 - part.sweep()) / 2.0;

        // The GUI render type takes quads, four vertices each, so every segment below is one quad.
        VertexConsumer buffer = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f matrix = g.pose().last().pose();
        if (rawTrack >>> 24 != 0) {
            arc(buffer, matrix, cx, cy, inner, outer, start, part.sweep(), rawTrack);
        }
        if (fraction > 0 && rawFill >>> 24 != 0) {
            // The value arc shares the track's start, so it grows from the same end.
            arc(buffer, matrix, cx, cy, inner, outer, start, part.sweep() * fraction, rawFill);
        }
    }

    /**
     * One annulus piece as quads, stepped at most {@link #STEP_DEGREES} apart.
     * Every segment subtends the same angle.
     */
    private static void arc(VertexConsumer buffer, Matrix4f matrix, float cx, float cy,
                            float inner, float outer, double start, double sweep, int color) {
        // Sweep 270 gives 90 segments of 3°, and sweep 10 gives 4 of 2.5°. There is always at
        // least one segment, even for a zero sweep.
        int segments = Math.max(1, (int) Math.ceil(sweep / STEP_DEGREES));
        double step = Math.toRadians(sweep) / segments;
        double angle = Math.toRadians(start);
        // The previous edge's cos/sin carry forward, so neighbouring quads share an exact edge and
        // leave no hairline seams.
        float cos0 = (float) Math.cos(angle);
        float sin0 = (float) Math.sin(angle);
        for (int i = 0; i < segments; i++) {
            angle += step;
            float cos1 = (float) Math.cos(angle);
            float sin1 = (float) Math.sin(angle);
            // Vertex order inner0, inner1, outer1, outer0 walks the quad's outline so it is not
            // drawn twisted.
            buffer.addVertex(matrix, cx + inner * cos0, cy + inner * sin0, 0).setColor(color);
            buffer.addVertex(matrix, cx + inner * cos1, cy + inner * sin1, 0).setColor(color);
            buffer.addVertex(matrix, cx + outer * cos1, cy + outer * sin1, 0).setColor(color);
            buffer.addVertex(matrix, cx + outer * cos0, cy + outer * sin0, 0).setColor(color);
            cos0 = cos1;
            sin0 = sin1;
        }
    }
}
