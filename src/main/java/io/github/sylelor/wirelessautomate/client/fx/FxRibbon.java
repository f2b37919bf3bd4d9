package io.github.sylelor.wirelessautomate.client.fx;

/**
 * Geometria de fita. Montagem pura, testável sem GL: curva Catmull-Rom que atravessa os pontos de
 * controle, ou Bézier cúbica.
 */
public final class FxRibbon {
    /** Teto de pontos por fita. */
    public static final int MAX = 256;

    /** Resultado da montagem: xyz por ponto e dois canais por ponto. */
    public static final class Buffer {
        /**
         * pts holds xyz for each point. w and a are not written by catmullRom or bezier, so
         * whoever fills them keeps them aligned with the point count.
         */
        public final float[] pts = new float[MAX * 3];
        public final float[] w = new float[MAX];
        public final float[] a = new float[MAX];
    }

    private FxRibbon() {
    }

    /**
     * Catmull-Rom canônica (tensão 0,5) entre os pontos de controle, com cada trecho dividido
     * conforme o comprimento da corda e {@code step}. As extremidades usam pontos refletidos para a
     * curva encostar nos pontos de cabeça e cauda. Com menos de 3 pontos, copia os controles.
     */
    public static int catmullRom(final float[] ctl, final int count, final float step, final Buffer out) {
        if (count < 3) {
            // ctl holds xyz for each control, count*3 floats. With 0, 1 or 2 points the path is a
            // straight copy with no curve.
            for (var i = 0; i < count * 3; i++) out.pts[i] = ctl[i];
            return count;
        }
        var n = 0;
        for (var i = 0; i < count - 1; i++) {
            final var dist = dist(ctl, i, i + 1);
            // Fator 1,35 sobre a corda, que subestima o arco da curva.
            final var steps = Math.max(1, (int) Math.ceil(dist * 1.35f / step));
            // t runs from 0 up to but not including 1, so each segment's endpoint is written as
            // the next segment's start. The cap at MAX-1 leaves room for the final point.
            for (var k = 0; k < steps && n < MAX - 1; k++, n++) {
                final var t = (float) k / steps;
                for (var c = 0; c < 3; c++) {
                    // For the first segment, p0 is ctl[0] mirrored across itself away from ctl[1];
                    // p3 does the same at the tail.
                    final var p0 = i == 0 ? 2f * ctl[c] - ctl[3 + c] : ctl[(i - 1) * 3 + c];
                    final var p1 = ctl[i * 3 + c];
                    final var p2 = ctl[(i + 1) * 3 + c];
                    final var p3 = i + 2 >= count
                            ? 2f * ctl[(count - 1) * 3 + c] - ctl[(count - 2) * 3 + c]
                            : ctl[(i + 2) * 3 + c];
                    final var t2 = t * t;
                    final var t3 = t2 * t;
                    out.pts[n * 3 + c] = 0.5f * ((2f * p1) + (-p0 + p2) * t + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t2
                            + (-p0 + 3f * p1 - 3f * p2 + p3) * t3);
                }
            }
        }
        // The last control point is appended exactly, even when the MAX cap cut sampling short, so
        // the path never exceeds MAX points.
        for (var c = 0; c < 3; c++) out.pts[n * 3 + c] = ctl[(count - 1) * 3 + c];
        return n + 1;
    }

    /**
     * Curva de Bézier cúbica amostrada em {@code steps} trechos a partir de quatro controles;
     * devolve quantos pontos foram escritos.
     */
    public static int bezier(final float[] p, final int steps, final Buffer out) {
        // p holds 4 controls × xyz = 12 floats. At most MAX-1 segments are allowed because the
        // loop writes n+1 points.
        final var n = Math.min(steps, MAX - 1);
        for (var i = 0; i <= n; i++) {
            // t covers both 0 and 1, so the first and last points are exactly p0 and p3.
            final var t = (float) i / n;
            final var u = 1f - t;
            for (var c = 0; c < 3; c++) {
                out.pts[i * 3 + c] = u * u * u * p[c] + 3f * u * u * t * p[3 + c]
                        + 3f * u * t * t * p[6 + c] + t * t * t * p[9 + c];
            }
        }
        return n + 1;
    }

    private static float dist(final float[] c, final int i, final int j) {
        final var dx = c[i * 3] - c[j * 3];
        final var dy = c[i * 3 + 1] - c[j * 3 + 1];
        final var dz = c[i * 3 + 2] - c[j * 3 + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
