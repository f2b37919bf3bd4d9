/*
 * Draws the impact at the door position ArmilarSpec.PORTA_IMPACTO from the phase fields, scaled by
 * the flow strength k. Nothing is drawn while phase.porta is at most 0.002 or k is at most zero.
 * Most layers use po = porta*k as their alpha. The flash, sigil and shock wave choose frames from
 * d or the phase. Embers get their offsets from ArmilarEmbers.impact through the shared OUT
 * buffer, and smoke puffs start one after another as d grows.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.client.fx.FxSheets;

/** Impacto na porta: clarão, sigilo, onda de choque, faíscas e fumaça. */
final class ArmilarImpact {

    /**
     * This is the upper limit on embers; the count drawn is round(16*k), so k=0.5 draws 8.
     */
    private static final int EMBERS = 16;
    private static final int SMOKES = 4;
    // Meia-largura por tamanho de faísca
    private static final double[] EMBER_HALF = {0.9, 0.7, 0.5};
    private static final double[] AXIS_X = {1, 0, 0};
    private static final double[] AXIS_Y = {0, 1, 0};
    private static final double[] AXIS_Z = {0, 0, 1};
    /**
     * impact writes the x, y, z offset to slots 0 to 2, the color fraction fv to slot 3 and the
     * size to slot 4. The size indexes EMBER_HALF, so it must be 0 to 2.
     */
    private static final double[] OUT = new double[5];

    private ArmilarImpact() {
    }

    static void draw(ArmilarPass pass) {
        ArmilarPhase phase = pass.phase;
        double k = pass.flowK;
        if (phase.porta <= 0.002 || k <= 0) {
            return;
        }
        // A intensidade da porta é escalada pela força do fluxo
        double[] porta = ArmilarSpec.PORTA_IMPACTO;
        // For example, porta=0.8 and k=0.5 give po = 0.4.
        double po = phase.porta * k;
        double d = phase.d;
        double t = pass.t;
        int dis = pass.disMilli();

        // Clarão, sigilo e onda de choque
        pass.spr(FxSheets.CLARAO, FxSheets.CLARAO.frameByFraction(Ease.ss(0.55, 0.95, d)),
                porta[0], porta[1], porta[2], 6.5, 0xFFF2D9, phase.clarao2 * k, 0.4, 0);
        pass.dec(FxSheets.SIGILO, FxSheets.SIGILO.frameByFraction(Ease.ss(0.55, 1.3, d)),
                porta[0] + 0.2, porta[1], porta[2], AXIS_Z, AXIS_Y, 5.5 * Ease.eob(phase.surge, 1.6),
                0xFFFFFF, po, t * 0.35, dis);
        // The shock wave and the floor smoke are placed at fixed coordinates, not relative to
        // porta.
        pass.dec(FxSheets.CHOQUE, FxSheets.CHOQUE.frameByFraction(phase.onda2),
                45, 0.12, 0, AXIS_X, AXIS_Z, 11, 0xFFD142, po, 0, 0);

        // Fumaça no chão
        pass.dec(FxSheets.FUMACA, 1, 44, 0.1, 0, AXIS_X, AXIS_Z, 6, 0x87301F, 0.45 * po, 0.7, dis);

        // Faíscas: a cor muda conforme fv
        int n = (int) Math.round(EMBERS * k);
        for (int i = 0; i < n; i++) {
            if (!ArmilarEmbers.impact(i, d, OUT)) {
                continue;
            }
            double fv = OUT[3];
            int size = (int) OUT[4];
            // The sheet index runs opposite to size. The color goes from pale to yellow to red as
            // fv passes 0.33 and 0.66, and the alpha drops to half at fv=1.
            pass.spr(ArmilarEmbers.sheet(2 - size), 0, porta[0] + OUT[0], porta[1] + OUT[1],
                    porta[2] + OUT[2], EMBER_HALF[size],
                    fv < 0.33 ? 0xFFF2D9 : (fv < 0.66 ? 0xFFD142 : 0xF0603E), po * (1.0 - fv * 0.5), 0.0, 0);
        }

        // Baforadas de fumaça que sobem e crescem com a idade
        for (int i = 0; i < SMOKES; i++) {
            // Puff i appears when d passes 0.7+0.18i and lasts 1.6 units of d. For example, puff 3
            // is visible for d from 1.24 to 2.84 while it rises and grows.
            double age = d - 0.7 - i * 0.18;
            if (age < 0 || age > 1.6) {
                continue;
            }
            pass.spr(FxSheets.FUMACA, FxSheets.FUMACA.frameByFraction(age / 1.6),
                    porta[0] + 1.5 + i, porta[1] + 2.0 + age * 6.0, porta[2] + (i - 1.5) * 1.5,
                    1.5 + age * 2.0, 0x87301F, 0.45, i + age * 0.5, 0);
        }
    }
}
