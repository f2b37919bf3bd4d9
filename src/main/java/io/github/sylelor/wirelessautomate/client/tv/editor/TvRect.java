package io.github.sylelor.wirelessautomate.client.tv.editor;

/**
 * An integer rectangle of the editor's layout, in GUI pixels. Bounds are half-open: a point on
 * the right or bottom edge is outside, so neighbouring rectangles never share a pixel.
 */
public record TvRect(int x, int y, int w, int h) {
    /** The empty rectangle of a part that is not laid out; it contains nothing. */
    public static final TvRect NONE = new TvRect(0, 0, 0, 0);

    public int right() {
        return x + w;
    }

    public int bottom() {
        return y + h;
    }

    public int centerX() {
        return x + w / 2;
    }

    public int centerY() {
        return y + h / 2;
    }

    /** The centre as {x, y}, the form the end-to-end steps click at. */
    public int[] center() {
        return new int[]{centerX(), centerY()};
    }

    public boolean contains(double px, double py) {
        return w > 0 && h > 0 && px >= x && px < x + w && py >= y && py < y + h;
    }
}
