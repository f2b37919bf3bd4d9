package io.github.sylelor.wirelessautomate.client.repairer.render;

/**
 * A geometria base do reparador, em pixels do bloco (0..16), definida para uma
 * orientação e girada em quartos de volta em torno do centro.
 */
public final class RepairerGeometry {
    public static final float CENTER = 8.0f;
    public static final float EMITTER_Y = 11.5f;
    public static final float EMITTER_RADIUS = 1.1f;
    public static final float PEDESTAL_TOP_Y = 7.2f;
    public static final float RUNE_Y = 6.62f;
    public static final float DOT_Y = RUNE_Y + 0.02f;
    public static final float FLOOR_Y = 6.7f;

    /**
     * Eight (x, z) pairs in pixels for the base facing. The tables below hold one rotated copy per
     * quarter.
     */
    private static final float[] PEDESTALS = {
            11.69552f, 9.53073f, 9.53073f, 11.69552f, 6.46927f, 11.69552f, 4.30448f, 9.53073f,
            4.30448f, 6.46927f, 6.46927f, 4.30448f, 9.53073f, 4.30448f, 11.69552f, 6.46927f
    };
    private static final float[] RUNES = {
            13.2f, 8.0f, 11.67696f, 11.67696f, 8.0f, 13.2f, 4.32304f, 11.67696f,
            2.8f, 8.0f, 4.32304f, 4.32304f, 8.0f, 2.8f, 11.67696f, 4.32304f
    };
    private static final float[] DOTS = {
            12.89656f, 10.02822f, 10.02822f, 12.89656f, 5.97178f, 12.89656f, 3.10344f, 10.02822f,
            3.10344f, 5.97178f, 5.97178f, 3.10344f, 10.02822f, 3.10344f, 12.89656f, 5.97178f
    };

    private static final float[][] PED_BY_QUARTER = byQuarter(PEDESTALS);
    private static final float[][] RUNE_BY_QUARTER = byQuarter(RUNES);
    private static final float[][] DOT_BY_QUARTER = byQuarter(DOTS);

    private RepairerGeometry() {
    }

    /** Quartos de volta a girar a geometria, dado o valor 2D da direção do bloco. */
    public static int quarterFrom2D(int data2d) {
        // Maps data 2 to 0, 3 to 1, 0 to 2 and 1 to 3, so data 2 is the unrotated facing the
        // tables are written for.
        return (data2d + 2) & 3;
    }

    /** Gira {@code (x,z)} {@code quarter} vezes em torno do centro. */
    public static void rotate(float x, float z, int quarter, float[] out) {
        float dx = x - CENTER;
        float dz = z - CENTER;
        // Each step turns (dx, dz) into (-dz, dx), a quarter turn. For example, (13.2, 8) becomes
        // (8, 13.2). The quarter is masked, so any int wraps to 0..3.
        for (int q = 0; q < (quarter & 3); q++) {
            float t = dx;
            dx = -dz;
            dz = t;
        }
        out[0] = CENTER + dx;
        out[1] = CENTER + dz;
    }

    /**
     * Precomputes all four rotations so lookups never rotate per frame.
     */
    private static float[][] byQuarter(float[] north) {
        float[][] table = new float[4][north.length];
        float[] p = new float[2];
        for (int q = 0; q < 4; q++) {
            for (int i = 0; i < north.length; i += 2) {
                rotate(north[i], north[i + 1], q, p);
                table[q][i] = p[0];
                table[q][i + 1] = p[1];
            }
        }
        return table;
    }

    /**
     * The quarter is masked to 0..3. line must be 0..7.
     */
    public static float pedestalX(int quarter, int line) {
        return PED_BY_QUARTER[quarter & 3][2 * line];
    }

    public static float pedestalZ(int quarter, int line) {
        return PED_BY_QUARTER[quarter & 3][2 * line + 1];
    }

    public static float runeX(int quarter, int rune) {
        return RUNE_BY_QUARTER[quarter & 3][2 * rune];
    }

    public static float runeZ(int quarter, int rune) {
        return RUNE_BY_QUARTER[quarter & 3][2 * rune + 1];
    }

    public static float dotX(int quarter, int dot) {
        return DOT_BY_QUARTER[quarter & 3][2 * dot];
    }

    public static float dotZ(int quarter, int dot) {
        return DOT_BY_QUARTER[quarter & 3][2 * dot + 1];
    }

    /** Ângulo radial (rad) entre a runa {@code rune} e o pedestal {@code line}. */
    public static double runeDistance(int rune, int line) {
        // Runes sit at multiples of 45°, and pedestals are offset by 22.5°.
        return angle(45.0 * rune, 22.5 + 45.0 * line);
    }

    /** Ângulo radial (rad) entre o ponto {@code dot} e o pedestal {@code line}. */
    public static double dotDistance(int dot, int line) {
        return angle(22.5 + 45.0 * dot, 22.5 + 45.0 * line);
    }

    private static double angle(double a, double b) {
        // Takes the shorter way round, giving 0..180° before conversion. For example, 0° and
        // 337.5° are 22.5° apart.
        double d = Math.abs(a - b) % 360.0;
        return Math.toRadians(d > 180.0 ? 360.0 - d : d);
    }
}
