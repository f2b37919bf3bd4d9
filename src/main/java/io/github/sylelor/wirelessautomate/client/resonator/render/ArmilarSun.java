package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.client.fx.FxSheets;

/**
 * The sun at the center of the armilla: smoke, glow, surface, flames, star,
 * dashed halo and embers.
 */
final class ArmilarSun {
    private static final int FLAMES = 6;

    private ArmilarSun() {}

    static void draw(ArmilarPass p) {
        double y = ArmilarSpec.SOL_Y;
        double ig = p.ig;
        double t = p.t;
        // The glow, surface, flames, star and halo scale with intensity; the smoke scales with ig
        // alone.
        double intensity = ig * p.enc;

        // two smoke layers turning in opposite directions.
        p.spr(FxSheets.FUMACA, FxSheets.FUMACA.frameAt(t, 4, 3), 0, y, 0,
                7.5 * ig * (1 + 0.3 * p.prepEff), 0x87301F,
                0.45 + 0.3 * p.prepEff, t * 0.15, 0);
        p.spr(FxSheets.FUMACA, FxSheets.FUMACA.frameAt(t + 0.5, 4, 3), 0, y, 0,
                6 * ig, 0x87301F, 0.3, -t * 0.11 + 1.3, 0);

        // glow and solar surface.
        p.spr(FxSheets.BRILHO_G, 0, 0, y, 0, 6.5 * intensity, 0xFF8A6B, 0.5, 0, 0);
        p.spr(FxSheets.SOL, FxSheets.SOL.frameAt(t, 8), 0, y, 0, 4.6 * intensity, 0xFFFFFF, 1, 0, 0);

        // flames spaced evenly around the sun, facing the camera and turning slowly.
        double rr = 4.2 * intensity / 16;
        for (int k = 0; k < FLAMES; k++) {
            // k·π/3 spaces the six flames 60° apart, and the whole ring turns at 0.35 radians per
            // second of t.
            double th = k * Math.PI / 3 + t * 0.35;
            double c = Math.cos(th) * rr;
            double s = Math.sin(th) * rr;
            // Offsets use the camera's right and up vectors, so the flame ring stays in the screen
            // plane around the sun position.
            p.sprCam(FxSheets.CHAMA, FxSheets.CHAMA.frameAt(t + k * 0.37, 10),
                    (float) (p.sunX + p.fx.rx * c + p.fx.ux * s),
                    (float) (p.sunY + p.fx.ry * c + p.fx.uy * s),
                    (float) (p.sunZ + p.fx.rz * c + p.fx.uz * s),
                    1.6 * intensity, 0xFFFFFF, 0.85, th - Math.PI / 2, 0);
        }

        /*
         * Slowly rotating star; it brightens with the phase's lightning level.
         */
        p.spr(FxSheets.ESTRELA, FxSheets.ESTRELA.frameAt(t, 6), 0, y, 0, 6.5 * intensity, 0xFFD142,
                0.35 + 0.3 * p.phase.raio, t * 0.2, 0);
        // the dashed halo, turning the other way.
        p.spr(FxSheets.ARO_TRACEJADO, 0, 0, y, 0, 7 * intensity, 0xFFD142, 0.45, -t * 0.3, 0);

        ArmilarEmbers.draw(p);
    }
}
