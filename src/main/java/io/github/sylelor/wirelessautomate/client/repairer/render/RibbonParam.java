package io.github.sylelor.wirelessautomate.client.repairer.render;

/** Packs the parameters the ribbon shader reads from a quad. */
public final class RibbonParam {
    /** A traveling weave. */
    public static final int MODE_WEAVE = 1;
    /** A flat disc or ring gradient. */
    public static final int MODE_DISC = 3;

    private RibbonParam() {}

    private static int clamp(long value, int min, int max) {
        return (int) Math.max(min, Math.min(max, value));
    }

    /**
     * Packs a weave's parameters: seed 0-15, surge band 0-7, and the aspect
     * length 0.1..12.7.
     */
    public static int weave(int seed, int surge, double aspectLength) {
        // Bit layout: seed in bits 0-3, surge in 4-6, aspect in tenths in 8-14. Seed 16 wraps to
        // 0. An aspect of 2.5 packs 25; 20 clamps to 127.
        return (seed & 0xF)
                | (clamp(surge, 0, 7) << 4)
                | (clamp(Math.round(aspectLength * 10.0), 1, 127) << 8);
    }

    /**
     * Packs a disc's parameters: {@code radius} 0..1 maps to the whole quad,
     * {@code ring} sets the ring flag and {@code width} 0..1 the ring width.
     */
    public static int disc(double radius, boolean ring, double width) {
        // Radius goes in bits 0-6, the ring flag in bit 7, width in bits 8-14. For example,
        // disc(0.8, false, 0) packs round(101.6) = 102.
        return clamp(Math.round(radius * 127.0), 0, 127)
                | (ring ? 0x80 : 0)
                | (clamp(Math.round(width * 127.0), 0, 127) << 8);
    }
}
