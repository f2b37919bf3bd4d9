// Stand-in for FTB Library's Color4I: an RGBA colour.
package dev.ftb.mods.ftblibrary.icon;

public record Color4I(int red, int green, int blue, int alpha) {
    public static Color4I rgb(int rgb) {
        return new Color4I((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255);
    }

    public int rgb() {
        return (red << 16) | (green << 8) | blue;
    }
}
