package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;

/**
 * Base do estágio no mundo: eixos, centro e yaw do chão do armilar, calculados a partir da face frontal.
 */
public final class ArmilarFrame {

    private double cx, cy, cz;
    private int exx, exz, ezx, ezz;
    private float yaw;

    public void set(ResonatorLayout.Face front, int[] origin) {
        // The center sits 2.5 blocks in on X and Z from the origin. Y stays on the origin floor.
        cx = origin[0] + 2.5;
        cy = origin[1];
        cz = origin[2] + 2.5;
        var east = ResonatorLayout.toWorld(front, ResonatorLayout.Face.EAST);
        var south = ResonatorLayout.toWorld(front, ResonatorLayout.Face.SOUTH);
        exx = east.dx();
        exz = east.dz();
        ezx = south.dx();
        ezz = south.dz();
        // Yaw in radians from the local east axis. East (1,0) gives 0, and east (0,-1) gives π/2.
        yaw = (float) Math.atan2(-exz, exx);
    }

    public float yaw() {
        return yaw;
    }

    public double centerX() {
        return cx;
    }

    public double centerY() {
        return cy;
    }

    public double centerZ() {
        return cz;
    }

    /** Ponto LOCAL (sobre o chão, centrado, 16px = 1 bloco) para o ponto de mundo. */
    public void toWorld(double lx, double ly, double lz, double[] out) {
        dirToWorld(lx, ly, lz, out);
        out[0] += cx;
        out[1] += cy;
        out[2] += cz;
    }

    /** Direção LOCAL para direção de mundo (sem o centro — translação não afeta vetor). */
    public void dirToWorld(double lx, double ly, double lz, double[] out) {
        // 16 local units make one block. Only X and Z are rotated, using the integer east/south
        // axes. Y is never rotated.
        double bx = lx / 16.0, bz = lz / 16.0;
        out[0] = bx * exx + bz * ezx;
        out[1] = ly / 16.0;
        out[2] = bx * exz + bz * ezz;
    }
}
