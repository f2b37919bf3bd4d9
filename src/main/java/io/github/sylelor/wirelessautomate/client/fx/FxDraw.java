/*
 * Writes effect quads into a VertexConsumer. sprite() faces the camera by using its right/up
 * vectors, decal() lays a quad in any two given axes, and ribbon() extrudes a polyline into a
 * strip. Every vertex carries colour, sheet uv, dissolveU in uv1, packed light in uv2 and a fixed
 * up normal. ribbon() builds edges in static scratch arrays that are reused on every call.
 */
package io.github.sylelor.wirelessautomate.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

public final class FxDraw {
    /** Alpha at or below this is not drawn. */
    private static final float MIN_ALPHA = 0.002f;
    private static final float EPS = 1.0e-6f;

    /**
     * Per-point edge positions and u values. They are sized by FxRibbon.MAX, which is why ribbon()
     * rejects larger counts.
     */
    private static final float[] LEFT = new float[FxRibbon.MAX * 3];
    private static final float[] RIGHT = new float[FxRibbon.MAX * 3];
    private static final float[] U = new float[FxRibbon.MAX];

    private FxDraw() {}

    /**
     * Returns false when nothing was written.
     */
    public static boolean sprite(VertexConsumer buf, FxContext c, FxSheet sheet, int frame,
                                 float cx, float cy, float cz, float size, float rollRad,
                                 int rgb, float alpha, int dissolveU, int packedLight) {
        return decal(buf, sheet, frame, cx, cy, cz, c.rx, c.ry, c.rz, c.ux, c.uy, c.uz,
                size, rollRad, rgb, alpha, dissolveU, packedLight);
    }

    public static boolean decal(VertexConsumer buf, FxSheet sheet, int frame,
                                float cx, float cy, float cz,
                                float a1x, float a1y, float a1z,
                                float a2x, float a2y, float a2z,
                                float size, float rollRad,
                                int rgb, float alpha, int dissolveU, int packedLight) {
        // Written negated so a NaN alpha or size is rejected too.
        if (!(alpha > MIN_ALPHA && size > 0f)) {
            return false;
        }
        // e1 and e2 are the two axes rotated by the roll and scaled by size, so the quad spans
        // 2*size along each. With roll 0 and size 0.5, the corners sit at ±0.5 along a1 and a2.
        float cs = (float) Math.cos(rollRad) * size;
        float sn = (float) Math.sin(rollRad) * size;
        float e1x = cs * a1x + sn * a2x;
        float e1y = cs * a1y + sn * a2y;
        float e1z = cs * a1z + sn * a2z;
        float e2x = -sn * a1x + cs * a2x;
        float e2y = -sn * a1y + cs * a2y;
        float e2z = -sn * a1z + cs * a2z;

        // The frame selects the v range; u always spans the full 0..1 width.
        float v0 = sheet.v0(frame);
        float v1 = sheet.v1(frame);

        // rgb is read as 0xRRGGBB; bits above 24 are ignored.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int a = alphaByte(alpha);

        // corners in uv order (0,v1) (1,v1) (1,v0) (0,v0)
        vertex(buf, cx - e1x - e2x, cy - e1y - e2y, cz - e1z - e2z, r, g, b, a, 0f, v1, dissolveU, packedLight);
        vertex(buf, cx + e1x - e2x, cy + e1y - e2y, cz + e1z - e2z, r, g, b, a, 1f, v1, dissolveU, packedLight);
        vertex(buf, cx + e1x + e2x, cy + e1y + e2y, cz + e1z + e2z, r, g, b, a, 1f, v0, dissolveU, packedLight);
        vertex(buf, cx - e1x + e2x, cy - e1y + e2y, cz - e1z + e2z, r, g, b, a, 0f, v0, dissolveU, packedLight);
        return true;
    }

    /** Side vectors are rebuilt at every point; a degenerate point keeps the previous one. */
    public static boolean ribbon(VertexConsumer buf, FxContext c, FxSheet sheet, int frame,
                                 FxRibbon.Buffer ribbon, int count,
                                 int rgb, float tileWorld, float scroll,
                                 int dissolveU, int packedLight) {
        // Needs at least two points, a positive tile length (NaN fails), and a count that fits the
        // scratch arrays.
        if (count < 2 || !(tileWorld > 0f) || count > FxRibbon.MAX) {
            return false;
        }
        float[] pts = ribbon.pts;
        float acc = 0f;
        float px = c.rx;
        float py = c.ry;
        float pz = c.rz;
        // The tangent uses the neighbouring points, one-sided at the ends. The side vector is the
        // tangent crossed with the point's own position. When either is degenerate, the previous
        // side is reused, starting from the camera's right vector.
        for (int i = 0; i < count; i++) {
            int i3 = i * 3;
            if (i > 0) {
                float dx = pts[i3] - pts[i3 - 3];
                float dy = pts[i3 + 1] - pts[i3 - 2];
                float dz = pts[i3 + 2] - pts[i3 - 1];
                acc += (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            int lo = Math.max(i - 1, 0) * 3;
            int hi = Math.min(i + 1, count - 1) * 3;
            float tx = pts[hi] - pts[lo];
            float ty = pts[hi + 1] - pts[lo + 1];
            float tz = pts[hi + 2] - pts[lo + 2];
            float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            float bx = px;
            float by = py;
            float bz = pz;
            if (tl > EPS) {
                tx /= tl;
                ty /= tl;
                tz /= tl;
                float ax = ty * pts[i3 + 2] - tz * pts[i3 + 1];
                float ay = tz * pts[i3] - tx * pts[i3 + 2];
                float az = tx * pts[i3 + 1] - ty * pts[i3];
                float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
                if (al > EPS) {
                    bx = ax / al;
                    by = ay / al;
                    bz = az / al;
                }
            }
            px = bx;
            py = by;
            pz = bz;
            // w is a half-width: the two edges sit w on either side of the point.
            float w = ribbon.w[i];
            LEFT[i3] = pts[i3] + bx * w;
            LEFT[i3 + 1] = pts[i3 + 1] + by * w;
            LEFT[i3 + 2] = pts[i3 + 2] + bz * w;
            RIGHT[i3] = pts[i3] - bx * w;
            RIGHT[i3 + 1] = pts[i3 + 1] - by * w;
            RIGHT[i3 + 2] = pts[i3 + 2] - bz * w;
            // u grows with distance along the line, so the texture repeats every tileWorld units.
            // For example, 3 units along with tileWorld 2 and scroll 0.25 gives u 1.25.
            U[i] = acc / tileWorld - scroll;
        }

        float v0 = sheet.v0(frame);
        float v1 = sheet.v1(frame);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;

        boolean drawn = false;
        for (int i = 0; i < count - 1; i++) {
            float a0 = ribbon.a[i];
            float a1 = ribbon.a[i + 1];
            // A segment is skipped only when both ends are faint; otherwise alpha is interpolated
            // between them.
            if (a0 < MIN_ALPHA && a1 < MIN_ALPHA) {
                continue;
            }
            int j = (i + 1) * 3;
            int k = i * 3;
            int ia0 = alphaByte(a0);
            int ia1 = alphaByte(a1);
            drawn = true;
            vertex(buf, LEFT[k], LEFT[k + 1], LEFT[k + 2], r, g, b, ia0, U[i], v0, dissolveU, packedLight);
            vertex(buf, LEFT[j], LEFT[j + 1], LEFT[j + 2], r, g, b, ia1, U[i + 1], v0, dissolveU, packedLight);
            vertex(buf, RIGHT[j], RIGHT[j + 1], RIGHT[j + 2], r, g, b, ia1, U[i + 1], v1, dissolveU, packedLight);
            vertex(buf, RIGHT[k], RIGHT[k + 1], RIGHT[k + 2], r, g, b, ia0, U[i], v1, dissolveU, packedLight);
        }
        return drawn;
    }

    private static int alphaByte(float alpha) {
        // Rounds to the nearest byte and clamps, so 0.5 gives 128 and 1.2 gives 255.
        return Math.min(255, Math.max(0, (int) (alpha * 255f + 0.5f)));
    }

    private static void vertex(VertexConsumer buf, float x, float y, float z,
                               int r, int g, int b, int a, float u, float v,
                               int dissolveU, int packedLight) {
        // The packed light is split into its low and high 16 bits for uv2.
        buf.addVertex(x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setUv1(dissolveU, 0)
                .setUv2(packedLight & 0xFFFF, (packedLight >> 16) & 0xFFFF)
                .setNormal(0f, 1f, 0f);
    }
}
