// Stand-in for Minecraft's ScreenRectangle: an integer rectangle value on the GUI.
package net.minecraft.client.gui.navigation;

import org.jetbrains.annotations.Nullable;

public record ScreenRectangle(int x, int y, int width, int height) {
    private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);

    public static ScreenRectangle empty() {
        return EMPTY;
    }

    public int left() {
        return x;
    }

    public int top() {
        return y;
    }

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public boolean containsPoint(int px, int py) {
        return px >= x && px < right() && py >= y && py < bottom();
    }

    public boolean overlaps(ScreenRectangle other) {
        return x < other.right() && other.x < right() && y < other.bottom() && other.y < bottom();
    }

    @Nullable
    public ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(x, other.x), t = Math.max(y, other.y);
        int r = Math.min(right(), other.right()), b = Math.min(bottom(), other.bottom());
        return l >= r || t >= b ? null : new ScreenRectangle(l, t, r - l, b - t);
    }
}
