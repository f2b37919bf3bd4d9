/*
 * Scalar easing helpers on a 0..1 parameter. Each curve clamps its input through cl first, so
 * values outside the range pin to the endpoints. seg turns a time window [a, b] into such a
 * parameter for the curves.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

final class Ease {
    private Ease() {}

    static double cl(double x) {
        return Math.max(0.0, Math.min(1.0, x));
    }

    static double seg(double t, double a, double b) {
        return cl((t - a) / (b - a));
    }

    static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    static double eo(double x) {
        return 1.0 - Math.pow(1.0 - cl(x), 3.0);
    }

    static double eio(double x) {
        x = cl(x);
        return x < 0.5 ? 4.0 * x * x * x : 1.0 - Math.pow(-2.0 * x + 2.0, 3.0) / 2.0;
    }

    /**
     * Overshooting ease-out that gives 0 at x=0 and 1 at x=1. With k=1.7 and x=0.8 it gives 1 -
     * 2.7*0.008 + 1.7*0.04 = 1.0464, which is past 1 before it settles.
     */
    static double eob(double x, double k) {
        x = cl(x);
        return 1.0 + (k + 1.0) * Math.pow(x - 1.0, 3.0) + k * Math.pow(x - 1.0, 2.0);
    }

    static double ss(double a, double b, double x) {
        double k = cl((x - a) / (b - a));
        return k * k * (3.0 - 2.0 * k);
    }

    static double frac(double x) {
        return x - Math.floor(x);
    }

    /**
     * IEEEremainder keeps the angle within -π..π, so 4 rad becomes about -2.283.
     */
    static float wrap(double radians) {
        return (float) Math.IEEEremainder(radians, 2 * Math.PI);
    }
}
