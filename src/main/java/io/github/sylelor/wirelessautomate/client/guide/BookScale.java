/*
 * Fits the 315-by-196-texel book into the window at an even whole number of pixels per texel,
 * centres it, and converts between GUI coordinates and book texels. of() stores the origin in
 * window pixels, and the conversion methods multiply or divide by guiScale to move between window
 * pixels and GUI units.
 */
package io.github.sylelor.wirelessautomate.client.guide;

public final class BookScale {

    public static final int TEX_W = 300;
    public static final int TEX_H = 196;
    public static final int RIBBON_X = 293;
    public static final int TOTAL_W = 315;
    public static final int LEFT_X = 23;
    public static final int RIGHT_X = 161;

    public static final int CONTENT_Y = 24;
    public static final int MARGIN = 16;

    private final int k;
    private final int ox;
    private final int oy;
    private final double guiScale;

    private BookScale(int k, int ox, int oy, double guiScale) {
        this.k = k;
        this.ox = ox;
        this.oy = oy;
        this.guiScale = guiScale;
    }

    public static BookScale of(int winW, int winH, double guiScale) {
        int k = pixelsPerTexel(winW, winH);
        return new BookScale(k, (winW - TOTAL_W * k) / 2, (winH - TEX_H * k) / 2, guiScale);
    }

    /**
     * Starts at 2 and grows by 2 while the next size still leaves MARGIN on every side, so the
     * result is always even and is 2 even when 2 does not fit. For 1920x1080, 4 fits (1292 by 816)
     * but 6 needs 1922 wide, so k is 4 and of() puts the origin at 330, 148.
     */
    public static int pixelsPerTexel(int winW, int winH) {
        int k = 2;
        while (fits(k + 2, winW, winH)) {
            k += 2;
        }
        return k;
    }

    private static boolean fits(int k, int winW, int winH) {
        return TOTAL_W * k + 2 * MARGIN <= winW && TEX_H * k + 2 * MARGIN <= winH;
    }

    public int k() {
        return k;
    }

    public float originGuiX() {
        return (float) (ox / guiScale);
    }

    public float originGuiY() {
        return (float) (oy / guiScale);
    }

    public float guiPerTexel() {
        return (float) (k / guiScale);
    }

    /**
     * Gives a texel coordinate in half-texel units from origin; for example, tex 30 with origin 23
     * gives 14.
     */
    public static double unit(double tex, int origin) {
        return (tex - origin) * 2.0;
    }

    public double texX(double guiX) {
        return (guiX * guiScale - ox) / k;
    }

    public double texY(double guiY) {
        return (guiY * guiScale - oy) / k;
    }

    public double guiX(double texX) {
        return (texX * k + ox) / guiScale;
    }

    public double guiY(double texY) {
        return (texY * k + oy) / guiScale;
    }

}
