/*
 * Holds a mesh of quads in parallel arrays: 12 position floats, 8 UV floats, 3 normal floats and
 * one tone per quad. All arrays grow together by doubling. add and addToward take corners and a
 * pixel UV rectangle, pick the normal from the winding and divide UVs by the texture size. clipY
 * builds a new mesh by clipping every quad between two heights. It copies each quad's normal and
 * tone across and stores the already normalized UVs unchanged.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Malha de quads com posicoes, UVs, normais e tons. */
public final class QuadMesh {
    private final int texW;
    private final int texH;

    /**
     * Capacity starts at 64 quads. tones.length is the capacity check used by put and putRaw, and
     * the other arrays are resized in step with it.
     */
    private float[] pos = new float[64 * 12];
    private float[] uv = new float[64 * 8];
    private float[] nrm = new float[64 * 3];
    private float[] tones = new float[64];

    private int count;

    public QuadMesh(int texW, int texH) {
        this.texW = texW;
        this.texH = texH;
    }

    public int quads() {
        return count;
    }

    public int texW() {
        return texW;
    }

    public int texH() {
        return texH;
    }

    /**
     * Returns vertex v (0..3) of quad q, read from 12 floats per quad with 3 per vertex.
     */
    public float x(int q, int v) {
        return pos[q * 12 + v * 3];
    }

    public float y(int q, int v) {
        return pos[q * 12 + v * 3 + 1];
    }

    public float z(int q, int v) {
        return pos[q * 12 + v * 3 + 2];
    }

    public float u(int q, int v) {
        return uv[q * 8 + v * 2];
    }

    public float v(int q, int v) {
        return uv[q * 8 + v * 2 + 1];
    }

    public float nx(int q) {
        return nrm[q * 3];
    }

    public float ny(int q) {
        return nrm[q * 3 + 1];
    }

    public float nz(int q) {
        return nrm[q * 3 + 2];
    }

    public float tone(int q) {
        return tones[q];
    }

    /** Corta cada quad a faixa {@code y0 <= y <= y1} (Sutherland-Hodgman). */
    public QuadMesh clipY(double y0, double y1) {
        // The result starts empty with the same texture size. Its UVs are already in 0..1, so they
        // go through putRaw rather than put.
        QuadMesh out = new QuadMesh(texW, texH);
        for (int q = 0; q < count; q++) {
            // Each vertex carries x, y, z, u and v, so clipping interpolates texture coordinates
            // along with position.
            double[][] poly = new double[4][5];
            for (int v = 0; v < 4; v++) {
                poly[v] = new double[] {x(q, v), y(q, v), z(q, v), u(q, v), v(q, v)};
            }
            // Clips against the lower plane keeping y >= y0, then against the upper plane keeping
            // y <= y1. A quad cut by two parallel planes ends with at most 6 vertices.
            double[][] cut = clipPlane(clipPlane(poly, y0, true), y1, false);
            // Fewer than 3 vertices means the quad lies outside the band and is dropped. A
            // triangle becomes a quad with its third vertex repeated. With 5 or 6 vertices the
            // polygon is split into a fan of two quads from cut[0]: (0,1,2,3) and (0,3,4,5), or
            // (0,3,4,4) when there are 5.
            if (cut.length >= 3) {
                out.putRaw(cut[0], cut[1], cut[2], cut.length > 3 ? cut[3] : cut[2], q, this);
                if (cut.length > 4) {
                    out.putRaw(cut[0], cut[3], cut[4], cut.length > 5 ? cut[5] : cut[4], q, this);
                }
            }
        }
        return out;
    }

    private static double[][] clipPlane(double[][] poly, double plane, boolean keepAbove) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < poly.length; i++) {
            double[] a = poly[i];
            double[] b = poly[(i + 1) % poly.length];
            // A point lying exactly on the plane counts as inside for either side.
            boolean ina = keepAbove ? a[1] >= plane : a[1] <= plane;
            boolean inb = keepAbove ? b[1] >= plane : b[1] <= plane;
            if (ina) {
                out.add(a);
            }
            if (ina != inb) {
                // ina != inb implies a[1] != b[1], so the division is defined. k is the fraction
                // along a→b where y meets the plane: a.y=0, b.y=2 and plane=0.5 give k=0.25.
                double k = (plane - a[1]) / (b[1] - a[1]);
                double[] m = new double[5];
                for (int c = 0; c < 5; c++) {
                    m[c] = a[c] + (b[c] - a[c]) * k;
                }
                // Sets y exactly to the plane so interpolation rounding cannot leave the point
                // just outside for the second clip.
                m[1] = plane;
                out.add(m);
            }
        }
        return out.toArray(new double[0][]);
    }

    /**
     * Takes the normal and tone from quad src of the source mesh.
     */
    private void putRaw(double[] a, double[] b, double[] c, double[] d, int src, QuadMesh from) {
        if (count == tones.length) {
            int cap = count * 2;
            pos = Arrays.copyOf(pos, cap * 12);
            uv = Arrays.copyOf(uv, cap * 8);
            nrm = Arrays.copyOf(nrm, cap * 3);
            tones = Arrays.copyOf(tones, cap);
        }
        double[][] vs = {a, b, c, d};
        for (int v = 0; v < 4; v++) {
            pos[count * 12 + v * 3] = (float) vs[v][0];
            pos[count * 12 + v * 3 + 1] = (float) vs[v][1];
            pos[count * 12 + v * 3 + 2] = (float) vs[v][2];
            uv[count * 8 + v * 2] = (float) vs[v][3];
            uv[count * 8 + v * 2 + 1] = (float) vs[v][4];
        }
        nrm[count * 3] = from.nx(src);
        nrm[count * 3 + 1] = from.ny(src);
        nrm[count * 3 + 2] = from.nz(src);
        tones[count] = from.tone(src);
        count++;
    }

    /** Faixa UV em pixels da textura; a normal usada e a oposta da do enrolamento. */
    void add(double[][] p, double u0, double v0, double u1, double v1, double tone) {
        // normal() follows the winding p0→p1→p3, and add stores its negation.
        double[] n = normal(p);
        put(p, u0, v0, u1, v1, new double[] {-n[0], -n[1], -n[2]}, tone);
    }

    /** Como {@link #add}, mas a normal e virada PARA {@code want}. */
    void addToward(double[][] p, double u0, double v0, double u1, double v1, double[] want, double tone) {
        double[] n = normal(p);
        // A positive dot product with want keeps n. A zero or negative one flips it.
        double side = n[0] * want[0] + n[1] * want[1] + n[2] * want[2];
        put(p, u0, v0, u1, v1, side > 0 ? n : new double[] {-n[0], -n[1], -n[2]}, tone);
    }

    /**
     * Computes the cross product of edges p0→p1 and p0→p3 and normalizes it. Only vertices 0, 1
     * and 3 are read. A zero-area quad falls back to (0, 1, 0).
     */
    private static double[] normal(double[][] p) {
        double ax = p[1][0] - p[0][0];
        double ay = p[1][1] - p[0][1];
        double az = p[1][2] - p[0][2];
        double bx = p[3][0] - p[0][0];
        double by = p[3][1] - p[0][1];
        double bz = p[3][2] - p[0][2];
        double cx = ay * bz - az * by;
        double cy = az * bx - ax * bz;
        double cz = ax * by - ay * bx;
        double len = Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (len == 0) {
            return new double[] {0, 1, 0};
        }
        return new double[] {cx / len, cy / len, cz / len};
    }

    /** Grava o quad com a normal {@code n} como dada. */
    private void put(double[][] p, double u0, double v0, double u1, double v1, double[] n, double tone) {
        if (count == tones.length) {
            int cap = count * 2;
            pos = Arrays.copyOf(pos, cap * 12);
            uv = Arrays.copyOf(uv, cap * 8);
            nrm = Arrays.copyOf(nrm, cap * 3);
            tones = Arrays.copyOf(tones, cap);
        }
        // Corners get UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1) in vertex order. Dividing by the
        // texture size turns pixels into 0..1, so u=32 on a 128-wide texture becomes 0.25.
        double[][] t = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
        for (int v = 0; v < 4; v++) {
            pos[count * 12 + v * 3] = (float) p[v][0];
            pos[count * 12 + v * 3 + 1] = (float) p[v][1];
            pos[count * 12 + v * 3 + 2] = (float) p[v][2];
            uv[count * 8 + v * 2] = (float) (t[v][0] / texW);
            uv[count * 8 + v * 2 + 1] = (float) (t[v][1] / texH);
        }
        nrm[count * 3] = (float) n[0];
        nrm[count * 3 + 1] = (float) n[1];
        nrm[count * 3 + 2] = (float) n[2];
        tones[count] = (float) tone;
        count++;
    }
}
