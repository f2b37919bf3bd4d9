package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * As malhas sólidas da armila, montadas uma vez em pixels do modelo a partir de {@link ArmilarSpec}:
 * anéis, pinos, o anel horizontal com os marcos e o cristal (inteiro ou cortado nas linhas de
 * {@link CrystalPlan}). Texturas de 16&times;16.
 */
final class ArmilarMeshes {

    private static final int TEX = 16;
    /** Lados do cristal. */
    private static final int SIDES = 6;
    private static final double TOP = 1.0, SIDE = 0.8, BOTTOM = 0.6;

    private static final QuadMesh[] RINGS = new QuadMesh[3];
    private static final QuadMesh[] PINS = new QuadMesh[3];
    private static QuadMesh horizon;
    private static QuadMesh markers;
    private static QuadMesh crystal;
    private static QuadMesh[] crystalRows;

    private ArmilarMeshes() {
    }

    /** O anel da órbita: um aro poligonal de seção retangular, no plano XZ. */
    static QuadMesh ring(int orbit) {
        if (RINGS[orbit] == null) {
            double r = ArmilarSpec.RAIOS[orbit];
            RINGS[orbit] = annulus(r - ArmilarSpec.RING_HALF_W, r + ArmilarSpec.RING_HALF_W,
                    -ArmilarSpec.RING_HALF_Y, ArmilarSpec.RING_HALF_Y, ArmilarSpec.SEGMENTOS[orbit]);
        }
        return RINGS[orbit];
    }

    /** Os pinos da órbita: uma haste curta sob cada nó, onde as garras seguram o cristal. */
    static QuadMesh pins(int orbit) {
        if (PINS[orbit] == null) {
            QuadMesh mesh = new QuadMesh(TEX, TEX);
            double r = ArmilarSpec.RAIOS[orbit];
            double h = ArmilarSpec.PINO_MEIO;
            for (int k = 0; k < ArmilarSpec.NOS[orbit]; k++) {
                double th = ArmilarNodes.angle(ArmilarNodes.FIRST[orbit] + k);
                double cx = r * Math.cos(th);
                double cz = -r * Math.sin(th);
                box(mesh, cx - h, ArmilarSpec.PINO_DE, cz - h, cx + h, ArmilarSpec.PINO_ATE, cz + h);
            }
            PINS[orbit] = mesh;
        }
        return PINS[orbit];
    }

    /** O anel horizontal, na altura do sol. */
    static QuadMesh horizon() {
        if (horizon == null) {
            horizon = annulus(ArmilarSpec.HORIZ_R_IN, ArmilarSpec.HORIZ_R_OUT,
                    ArmilarSpec.HORIZ_Y0, ArmilarSpec.HORIZ_Y1, ArmilarSpec.HORIZ_SEGS);
        }
        return horizon;
    }

    /** O marco sobre o anel horizontal, no ponto de disparo. */
    static QuadMesh markers() {
        if (markers == null) {
            QuadMesh mesh = new QuadMesh(TEX, TEX);
            box(mesh, ArmilarSpec.MARCO_X0, ArmilarSpec.MARCO_Y0, -ArmilarSpec.MARCO_Z,
                    ArmilarSpec.MARCO_X1, ArmilarSpec.MARCO_Y1, ArmilarSpec.MARCO_Z);
            markers = mesh;
        }
        return markers;
    }

    /** O cristal: prisma hexagonal com duas pontas, centrado na origem. */
    static QuadMesh crystal() {
        if (crystal == null) {
            QuadMesh mesh = new QuadMesh(TEX, TEX);
            double r = ArmilarSpec.CRISTAL_R;
            double h = ArmilarSpec.CRISTAL_H;
            double tip = h + ArmilarSpec.CRISTAL_PONTA;
            for (int s = 0; s < SIDES; s++) {
                double a0 = s * 2 * Math.PI / SIDES;
                double a1 = (s + 1) * 2 * Math.PI / SIDES;
                double x0 = r * Math.cos(a0), z0 = r * Math.sin(a0);
                double x1 = r * Math.cos(a1), z1 = r * Math.sin(a1);
                double[] out = {(x0 + x1) / 2, 0, (z0 + z1) / 2};
                double u0 = s * (double) TEX / SIDES, u1 = (s + 1) * (double) TEX / SIDES;
                mesh.addToward(new double[][] {{x0, -h, z0}, {x1, -h, z1}, {x1, h, z1}, {x0, h, z0}},
                        u0, 4, u1, 12, out, SIDE);
                // Each point is a triangle stored as a quad with its apex repeated.
                mesh.addToward(new double[][] {{x0, h, z0}, {x1, h, z1}, {0, tip, 0}, {0, tip, 0}},
                        u0, 0, u1, 4, new double[] {out[0], 1, out[2]}, TOP);
                mesh.addToward(new double[][] {{x1, -h, z1}, {x0, -h, z0}, {0, -tip, 0}, {0, -tip, 0}},
                        u0, 12, u1, 16, new double[] {out[0], -1, out[2]}, BOTTOM);
            }
            crystal = mesh;
        }
        return crystal;
    }

    /** O cristal cortado nas linhas de {@link CrystalPlan#CUTS}, de baixo para cima. */
    static QuadMesh[] crystalRows() {
        if (crystalRows == null) {
            double[] cuts = CrystalPlan.CUTS;
            QuadMesh[] rows = new QuadMesh[cuts.length - 1];
            for (int row = 0; row < rows.length; row++) {
                rows[row] = crystal().clipY(cuts[row], cuts[row + 1]);
            }
            crystalRows = rows;
        }
        return crystalRows;
    }

    /** Um aro de {@code segs} segmentos entre os raios e alturas dados, com as quatro faces. */
    private static QuadMesh annulus(double rIn, double rOut, double y0, double y1, int segs) {
        QuadMesh mesh = new QuadMesh(TEX, TEX);
        for (int s = 0; s < segs; s++) {
            double a0 = s * 2 * Math.PI / segs;
            double a1 = (s + 1) * 2 * Math.PI / segs;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            double[] in0 = {rIn * c0, 0, rIn * s0}, in1 = {rIn * c1, 0, rIn * s1};
            double[] out0 = {rOut * c0, 0, rOut * s0}, out1 = {rOut * c1, 0, rOut * s1};
            double mc = (c0 + c1) / 2, ms = (s0 + s1) / 2;
            mesh.addToward(new double[][] {p(in0, y1), p(out0, y1), p(out1, y1), p(in1, y1)},
                    0, 0, TEX, 4, new double[] {0, 1, 0}, TOP);
            mesh.addToward(new double[][] {p(in0, y0), p(out0, y0), p(out1, y0), p(in1, y0)},
                    0, 12, TEX, 16, new double[] {0, -1, 0}, BOTTOM);
            mesh.addToward(new double[][] {p(out0, y0), p(out1, y0), p(out1, y1), p(out0, y1)},
                    0, 4, TEX, 8, new double[] {mc, 0, ms}, SIDE);
            mesh.addToward(new double[][] {p(in0, y0), p(in1, y0), p(in1, y1), p(in0, y1)},
                    0, 8, TEX, 12, new double[] {-mc, 0, -ms}, SIDE);
        }
        return mesh;
    }

    private static double[] p(double[] xz, double y) {
        return new double[] {xz[0], y, xz[2]};
    }

    /** Uma caixa com as seis faces viradas para fora. */
    private static void box(QuadMesh mesh, double x0, double y0, double z0, double x1, double y1, double z1) {
        mesh.addToward(new double[][] {{x0, y1, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y1, z1}},
                0, 0, TEX, TEX, new double[] {0, 1, 0}, TOP);
        mesh.addToward(new double[][] {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}},
                0, 0, TEX, TEX, new double[] {0, -1, 0}, BOTTOM);
        mesh.addToward(new double[][] {{x0, y0, z0}, {x1, y0, z0}, {x1, y1, z0}, {x0, y1, z0}},
                0, 0, TEX, TEX, new double[] {0, 0, -1}, SIDE);
        mesh.addToward(new double[][] {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}},
                0, 0, TEX, TEX, new double[] {0, 0, 1}, SIDE);
        mesh.addToward(new double[][] {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}},
                0, 0, TEX, TEX, new double[] {-1, 0, 0}, SIDE);
        mesh.addToward(new double[][] {{x1, y0, z0}, {x1, y0, z1}, {x1, y1, z1}, {x1, y1, z0}},
                0, 0, TEX, TEX, new double[] {1, 0, 0}, SIDE);
    }
}
