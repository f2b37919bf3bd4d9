package io.github.sylelor.wirelessautomate.client.resonator.render;

final class CrystalPlan {
    /**
     * Altura de cada corte da tira.
     * {@link #CUTS}[r] e {@link #CUTS}[r+1] sao as faces de baixo/cima da linha
     * {@code r}.
     */
    static final double[] CUTS = {
            -3.40, -2.76667, -2.13333, -1.50, -1.00, -0.50,
            0.00,  0.50,     1.00,     1.50, 2.45, 3.40
    };

    /**
     * Twelve cuts bound eleven rows, so ROWS is 11.
     */
    private static final int ROWS = CUTS.length - 1;
    /** A faixa pega as linhas 5-6. */
    private static final int BAND_FIRST = 5;
    private static final int BAND_LAST = 6;

    private CrystalPlan() { }

    static int rows() {
        return ROWS;
    }

    /** Linhas da tira que estao acesas, por baixo: a recarga sobe pelo corpo do cristal. */
    static int litRows(double progress) {
        // The 1e-9 absorbs rounding so that progress of exactly k/ROWS lights k rows. For example,
        // 0.5 gives 5.5, which floors to 5 rows. Progress above 1 is capped at ROWS, and negative
        // progress lights nothing.
        return Math.min(ROWS, (int) Math.floor(progress * ROWS + 1e-9));
    }

    /** A faixa branca, no meio da tira. */
    static boolean band(int row) {
        return row >= BAND_FIRST && row <= BAND_LAST;
    }

    /**
     * Textura da linha: acima da recarga, a do corpo; abaixo dela, a viva, ou a
     * faixa quando a linha esta tingida.
     */
    static CrystalLook.Tex rowTex(int row, byte code, int tier, int lit) {
        if (row < lit) {
            return rowTinted(row, code, tier, lit) ? CrystalLook.Tex.FAIXA
                    : CrystalLook.liveTex(code);
        }
        return CrystalLook.bodyTex(code);
    }

    /**
     * Tingida: linha acesa, cristal cortado, tier acima de zero e dentro da
     * faixa.
     */
    static boolean rowTinted(int row, byte code, int tier, int lit) {
        // This repeats the lit check, so callers that skip rowTex still tint only rows that are
        // lit.
        return row < lit && CrystalLook.cut(code) && tier > 0 && band(row);
    }
}
