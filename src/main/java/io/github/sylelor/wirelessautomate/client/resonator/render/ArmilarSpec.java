package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * Geometry and timing constants of the armilla, in blocks.
 */
public final class ArmilarSpec {
    private ArmilarSpec() {}

    /** Radii of the rings. */
    public static final double[] RAIOS = {13.0, 19.5, 26.0};

    /** Nodes per ring. */
    public static final int[] NOS = {2, 3, 3};

    /** Polygon segments per ring. */
    public static final int[] SEGMENTOS = {24, 32, 40};

    /** Height of the sun's center. */
    public static final double SOL_Y = 47.5;

    public static final double S = 1.2;

    /** Time offset of the base phase. */
    public static final double TC = 11.0;

    /** Period of the base phase. */
    public static final double PERIODO = 5.235987755982989;

    // Ring section.
    public static final double RING_HALF_Y = 1.0;
    public static final double RING_HALF_W = 1.5;
    public static final double BASE = 1.4;
    public static final double TOPO_BASE = 1.6;

    // Claw.
    public static final double GARRA_DE = 0.9;
    public static final double GARRA_ATE = 1.4;
    public static final double TOPO_GARRA = 3.0;

    public static final double CENTRO = 5.0;
    public static final double CRISTAL_R = 1.5;
    public static final double CRISTAL_H = 1.5;
    public static final double CRISTAL_PONTA = 1.9;
    // Pin.
    public static final double PINO_DE = 1.5;
    public static final double PINO_ATE = 3.5;
    public static final double PINO_MEIO = 0.75;

    // Horizontal ring.
    public static final double HORIZ_R_IN = 30.0;
    /**
     * 26 + 9 = 35 blocks.
     */
    public static final double HORIZ_R_OUT = RAIOS[2] + 9;
    /**
     * The horizontal ring spans 46 to 49, centered on the sun.
     */
    public static final double HORIZ_Y0 = SOL_Y - 1.5;
    public static final double HORIZ_Y1 = SOL_Y + 1.5;
    public static final int HORIZ_SEGS = 16;

    // Markers on the horizontal ring.
    public static final double MARCO_X0 = 31.5;
    public static final double MARCO_X1 = 33.5;
    public static final double MARCO_Y0 = SOL_Y + 1.5;
    public static final double MARCO_Y1 = SOL_Y + 2.5;
    public static final double MARCO_Z = 1.0;

    /** Tilt of the opaque group, in degrees. */
    public static final double OPACO_TILT_DEG = 8.0;

    public static final double OPACO_LIFT_PX = 0.0;

    public static final double NUCLEO_DESLOC_Z = -2.0;

    public static final double PORTA_DESLOC_X = -2.0;

    /** Burst point on the horizontal ring, where the beam to the sun starts. */
    public static final double[] HORIZ_BURST = {32.5, SOL_Y, 0};

    /** Impact point of the stream at the portal. */
    public static final double[] PORTA_IMPACTO = {40.4, 8, 0};

    /** End of the arc at the portal. */
    public static final double[] PORTA_ARCO_FIM = {40.8, 8.6, 0};

    public static final double[] PORTA_LUZ = {42.0, 8, 0};

    public static final double[] PORTA_CRISTAIS = {-40.4, 8, 0};


    /**
     * Base phase at time t, wrapped into [-PERIODO/2, PERIODO/2).
     */
    public static double tau(double t) {
        // Java's % keeps the sign of the dividend, so d lies in (-PERIODO, PERIODO) here.
        double d = (t - TC) % PERIODO;
        // Adding 1.5 periods makes it positive before the second %, giving [0, PERIODO); t = TC
        // gives 0.5 × PERIODO, then 0 after the shift.
        d = (d + 7.853981633974483) % PERIODO;
        return d - 2.6179938779914944;
    }
}
