package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * Geometria estática com que os cristais são esculpidos, guardada em duas malhas: o aglomerado e o
 * losango da correia. As faces levam normais <b>planas</b> (faceted), uma por triângulo.
 *
 * <p>Cada vértice guarda ainda a direção normalizada que vai do ponto interior do seu cristal até
 * ele, usada como contorno.
 */
final class CrystalMesh {

    /** Pontas superior e inferior da malha. */
    static final float TOP = 0.58f;

    static final float BOTTOM = -0.46f;

    /** A faixa da correia vai de 0.42 até 0.56. */
    static final float BELT_BOTTOM = 0.42f;

    static final float BELT_TOP = 0.56f;

    /** Lados de cada cristal do aglomerado. */
    static final int SPIKE_SIDES = 6;

    /** Lados do losango da correia. */
    static final int BELT_SIDES = 6;

    private static final float BELT_UPPER_Y = 0.12f;

    private static final float BELT_LOWER_Y = -0.02f;

    static final double BELT_RADIUS = 0.38;

    private final int triangles;

    private final float[] positions;

    private final float[] normals;

    private final float[] outlines;

    static final CrystalMesh CLUSTER = cluster();

    static final CrystalMesh DIAMOND = diamond();

    private CrystalMesh(int triangles, float[] positions, float[] normals, float[] outlines) {
        this.triangles = triangles;
        this.positions = positions;
        this.normals = normals;
        this.outlines = outlines;
    }

    int triangles() {
        return triangles;
    }

    int vertices() {
        return 3 * triangles;
    }

    float x(int vertex) {
        return positions[vertex * 3];
    }

    float y(int vertex) {
        return positions[vertex * 3 + 1];
    }

    float z(int vertex) {
        return positions[vertex * 3 + 2];
    }

    /** Altura do vértice normalizada entre {@link #BOTTOM} (0) e {@link #TOP} (1). */
    float height(int vertex) {
        // The span is 1.04. A vertex at y = 0.06 gives (0.06 + 0.46) / 1.04 = 0.5. Every vertex
        // both meshes create lies between BOTTOM and TOP, so the result stays within 0..1.
        return (y(vertex) - BOTTOM) / (TOP - BOTTOM);
    }

    /** Direção normalizada do ponto interior do cristal até o vértice. */
    float outlineX(int vertex) {
        return outlines[vertex * 3];
    }

    float outlineY(int vertex) {
        return outlines[vertex * 3 + 1];
    }

    float outlineZ(int vertex) {
        return outlines[vertex * 3 + 2];
    }

    /**
     * Normals are stored per triangle, not per vertex. The triangle of a vertex v is v / 3.
     */
    float normalX(int triangle) {
        return normals[triangle * 3];
    }

    float normalY(int triangle) {
        return normals[triangle * 3 + 1];
    }

    float normalZ(int triangle) {
        return normals[triangle * 3 + 2];
    }

    // --- as duas famílias de cristal -----------------------------------------------------------

    /** Agrupado: quatro cristais hexagonais de tamanhos, inclinações e giros diferentes. */
    private static CrystalMesh cluster() {
        // Four spikes, each adding four triangles per side, gives 4 * 4 * 6 = 96 triangles.
        // build() throws unless exactly this many are written, so changing the spike count or the
        // faces per side means changing this figure too.
        var b = new Builder(4 * 4 * SPIKE_SIDES);
        spike(b, 0.05, 0.00, 0.17, 0.02, 0.00, 0.30, TOP, 0.0);
        spike(b, -0.23, 0.05, 0.14, -0.04, 0.00, 0.10, 0.30, 0.3);
        spike(b, 0.25, -0.05, 0.12, 0.04, 0.00, -0.14, 0.06, 0.6);
        spike(b, 0.02, 0.22, 0.10, 0.00, 0.03, -0.20, -0.02, 0.9);
        return b.build();
    }

    /**
     * Um cristal: coluna hexagonal da base até o ombro em {@code shoulder}, fechada em cima pela
     * ponta em {@code apexY} e embaixo por um leque até o centro da base.
     *
     * @param leanX  quanto a ponta foge do eixo do cristal
     */
    private static void spike(Builder b, double cx, double cz, double r,
            double leanX, double leanZ, double shoulder, double apexY, double turn) {
        float[][] bottom = new float[SPIKE_SIDES][];
        float[][] top = new float[SPIKE_SIDES][];
        for (int i = 0; i < SPIKE_SIDES; i++) {
            // The turn rotates each hexagon, so the four spikes do not line their faces up.
            double a = turn + 2 * Math.PI * i / SPIKE_SIDES;
            bottom[i] = new float[] {(float) (cx + Math.cos(a) * r), BOTTOM,
                    (float) (cz + Math.sin(a) * r)};
            // o ombro fica um pouco para dentro e segue metade da inclinação da ponta
            top[i] = new float[] {(float) (cx + Math.cos(a) * r * 0.9 + leanX * 0.5),
                    (float) shoulder,
                    (float) (cz + Math.sin(a) * r * 0.9 + leanZ * 0.5)};
        }
        float[] apex = {(float) (cx + leanX), (float) apexY, (float) (cz + leanZ)};
        float[] floor = {(float) cx, BOTTOM, (float) cz};

        // o "dentro" é o ponto no eixo do cristal, a meio caminho entre a base e a ponta
        float insideY = (float) ((BOTTOM + apexY) / 2);

        for (int i = 0; i < SPIKE_SIDES; i++) {
            int j = (i + 1) % SPIKE_SIDES;
            // Each side adds two triangles for the wall quad, one for the cap to the apex and one
            // for the floor fan. The vertex order given here need not be outward, because
            // triangle() corrects the winding.
            b.triangle(bottom[i], bottom[j], top[j], (float) cx, insideY, (float) cz);
            b.triangle(bottom[i], top[j], top[i], (float) cx, insideY, (float) cz);
            b.triangle(top[i], top[j], apex, (float) cx, insideY, (float) cz);
            b.triangle(bottom[j], bottom[i], floor, (float) cx, insideY, (float) cz);
        }
    }

    /** O losango da correia: uma faixa hexagonal com um cone para cima e outro para baixo. */
    private static CrystalMesh diamond() {
        // Each side adds one upper cone face, one lower cone face and two for the band quad: 4 * 6
        // = 24 triangles.
        var b = new Builder(4 * BELT_SIDES);
        float[][] upper = new float[BELT_SIDES][];
        float[][] lower = new float[BELT_SIDES][];
        for (int i = 0; i < BELT_SIDES; i++) {
            // os lados começam girados de 30°
            double a = Math.PI / 6 + 2 * Math.PI * i / BELT_SIDES;
            float x = (float) (Math.cos(a) * BELT_RADIUS), z = (float) (Math.sin(a) * BELT_RADIUS);
            upper[i] = new float[] {x, BELT_UPPER_Y, z};
            lower[i] = new float[] {x, BELT_LOWER_Y, z};
        }
        float[] top = {0, TOP, 0};
        float[] bottom = {0, BOTTOM, 0};
        // (0.12 - 0.02) / 2 = 0.05, the middle of the band, on the axis.
        float insideY = (BELT_UPPER_Y + BELT_LOWER_Y) / 2;
        for (int i = 0; i < BELT_SIDES; i++) {
            int j = (i + 1) % BELT_SIDES;
            b.triangle(upper[i], upper[j], top, 0, insideY, 0);
            b.triangle(lower[j], lower[i], bottom, 0, insideY, 0);
            b.triangle(lower[i], lower[j], upper[j], 0, insideY, 0);
            b.triangle(lower[i], upper[j], upper[i], 0, insideY, 0);
        }
        return b.build();
    }

    private static final class Builder {

        private final int expected;

        private final float[] positions;

        private final float[] normals;

        private final float[] outlines;

        private int count;

        Builder(int expected) {
            this.expected = expected;
            this.positions = new float[expected * 9];
            this.normals = new float[expected * 3];
            this.outlines = new float[expected * 9];
        }

        /**
         * Grava um triângulo com o enrolamento virado para longe do ponto interior, junto com a
         * sua normal plana e a direção de contorno de cada vértice.
         */
        void triangle(float[] a, float[] b, float[] c,
                float insideX, float insideY, float insideZ) {
            // (b - a) x (c - a) follows the winding a->b->c. A zero-area triangle gives len 0, and
            // every component becomes NaN.
            float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
            float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            nx /= len;
            ny /= len;
            nz /= len;

            // se a normal aponta para o ponto interior, inverte o enrolamento e a normal
            float mx = (a[0] + b[0] + c[0]) / 3 - insideX;
            float my = (a[1] + b[1] + c[1]) / 3 - insideY;
            float mz = (a[2] + b[2] + c[2]) / 3 - insideZ;
            // Swapping b and c reverses the winding, so the stored order always matches the
            // flipped normal. The invariant is that every face points away from the inside point.
            if (nx * mx + ny * my + nz * mz < 0) {
                float[] t = b;
                b = c;
                c = t;
                nx = -nx;
                ny = -ny;
                nz = -nz;
            }

            int i = count * 9;
            System.arraycopy(a, 0, positions, i, 3);
            System.arraycopy(b, 0, positions, i + 3, 3);
            System.arraycopy(c, 0, positions, i + 6, 3);
            normals[count * 3] = nx;
            normals[count * 3 + 1] = ny;
            normals[count * 3 + 2] = nz;

            outline(a, i, insideX, insideY, insideZ);
            outline(b, i + 3, insideX, insideY, insideZ);
            outline(c, i + 6, insideX, insideY, insideZ);
            count++;
        }

        /**
         * The vertex must not coincide with the inside point, or len is 0 and the direction
         * becomes NaN.
         */
        private void outline(float[] v, int at, float ix, float iy, float iz) {
            float dx = v[0] - ix, dy = v[1] - iy, dz = v[2] - iz;
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            outlines[at] = dx / len;
            outlines[at + 1] = dy / len;
            outlines[at + 2] = dz / len;
        }

        CrystalMesh build() {
            // This catches a capacity that no longer matches the triangles written. A count above
            // expected would already have failed earlier, writing past the end of the arrays.
            if (count != expected) {
                throw new IllegalStateException(
                        "a malha tem " + count + " triângulos, esperava " + expected);
            }
            return new CrystalMesh(count, positions, normals, outlines);
        }
    }
}
