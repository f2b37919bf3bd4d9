package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.client.fx.FxSheets;

/**
 * O ponteiro do dial sobre o anel horizontal: fora de sintonia ele fica afastado do marco, tanto
 * mais quanto menor o movimento; sintonizado, pousa no marco e fica dourado.
 */
final class ArmilarPointer {

    /** Raio do ponteiro, sobre os marcos do anel horizontal. */
    private static final double RADIUS = (ArmilarSpec.MARCO_X0 + ArmilarSpec.MARCO_X1) / 2;
    private static final double Y = ArmilarSpec.MARCO_Y1 + 0.5;
    /** Desvio máximo do marco, em radianos. */
    private static final double MAX_OFF = 0.6;

    private ArmilarPointer() {
    }

    static void draw(ArmilarPass p) {
        if (p.ig <= 0.002) return;
        boolean tuned = p.scene.view().tuned();
        double off = tuned ? 0 : MAX_OFF * (1 - Ease.cl(p.u)) + 0.05 * Math.sin(p.t * 2.3);
        double x = RADIUS * Math.cos(off);
        double z = -RADIUS * Math.sin(off);
        int rgb = tuned ? 0xFFD142 : 0xF0603E;
        p.spr(FxSheets.BRILHO, 0, x, Y, z, 1.4, rgb, 0.6 * p.ig, 0, 0);
        p.spr(FxSheets.RISCO_L, 0, x, Y, z, 1.6, rgb, 0.8 * p.ig, Math.PI / 2, 0);
    }
}
