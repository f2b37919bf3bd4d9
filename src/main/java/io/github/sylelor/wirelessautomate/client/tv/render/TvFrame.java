package io.github.sylelor.wirelessautomate.client.tv.render;

import java.util.List;

/// The metrics of the TV frame: its texture slices in the 256px atlas and the
/// depths of its planes, used by [TvFrameMesh].
public final class TvFrame {
    /// The atlas side, in pixels.
    public static final int ATLAS = 256;
    /**
     * Two atlas pixels per frame unit, so a 5-pixel band is 2.5 units.
     */
    public static final float PIXELS_PER_UNIT = 2f;

    /// A rectangular region of the atlas in raw 256px pixel space.
    public record Slice(String name, int x, int y, int width, int height) {
        /// `pixels` from the slice's left edge, as an atlas u; past the width it
        /// extrapolates.
        public float u(float pixels) { return (x + pixels) / (float) ATLAS; }
        /**
         * `pixels` from the slice's top edge, as an atlas v; past the height it extrapolates.
         */
        public float v(float pixels) { return (y + pixels) / (float) ATLAS; }
        public float u0() { return u(0); }
        public float u1() { return u(width); }
        public float v0() { return v(0); }
        public float v1() { return v(height); }

        /// The slice's width in frame units.
        public float unitsWide() { return width / PIXELS_PER_UNIT; }
    }

    /**
     * Corners are 5 pixels wide; the bottom pair are 7 tall to match BAND_BOTTOM and the bottom
     * edge strip.
     */
    public static final Slice CORNER_TL = new Slice("corner_tl", 115, 35, 5, 5);
    public static final Slice CORNER_TR = new Slice("corner_tr", 122, 35, 5, 5);
    public static final Slice CORNER_BL = new Slice("corner_bl", 77, 35, 5, 7);
    public static final Slice CORNER_BR = new Slice("corner_br", 84, 35, 5, 7);
    public static final Slice EDGE_TOP = new Slice("edge_top", 91, 35, 22, 5);
    public static final Slice EDGE_LEFT = new Slice("edge_left", 219, 1, 5, 20);
    public static final Slice EDGE_RIGHT = new Slice("edge_right", 226, 1, 5, 20);
    public static final Slice EDGE_BOTTOM = new Slice("edge_bottom", 53, 35, 22, 7);
    public static final Slice CHIN = new Slice("chin", 29, 35, 22, 7);
    /// Tile for the outer side walls.
    public static final Slice SIDE = new Slice("side", 1, 1, 4, 32);
    /// The screen backing behind the frame opening.
    public static final Slice MIDDLE = new Slice("middle", 195, 1, 22, 20);

    /**
     * Every slice of the frame texture.
     */
    public static final List<Slice> ALL = List.of(
            CORNER_TL, CORNER_TR, CORNER_BL, CORNER_BR,
            EDGE_TOP, EDGE_LEFT, EDGE_RIGHT, EDGE_BOTTOM,
            CHIN, SIDE, MIDDLE);

    /// Width of the frame band around the screen, in units.
    public static final float BAND = 5f / PIXELS_PER_UNIT;
    /// Height of the taller bottom band, in units.
    public static final float BAND_BOTTOM = 7f / PIXELS_PER_UNIT;
    /// Depth of the frame's front faces.
    public static final float FRONT_Z = 14f;
    /// Depth of the screen plane behind the frame opening.
    public static final float SCREEN_Z = 15f;
    /// Depth of the image, just in front of the screen plane.
    public static final float IMAGE_Z = 14.8f;
    /// Depth the side walls reach back to.
    public static final float WALL_Z = 16f;
    /// Frame units per block.
    public static final float UNITS_PER_BLOCK = 16f;

    private TvFrame() {
    }
}
