package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/// Builds the TV frame: the front plate, the outer side walls, the inner walls
/// around the screen opening and the screen backing.
final class TvFrameMesh {
    /// Normal component pointing out of the front of the frame.
    private static final float NORMAL_OUT = -1;

    private TvFrameMesh() {
    }

    /// `w`/`h`: the frame size in units. `overlay`: the overlay coordinates.
    static void render(VertexConsumer out, PoseStack.Pose pose, float w, float h, int overlay, int light) {
        // Every front quad below sits at FRONT_Z except the screen backing.
        float band = TvFrame.BAND;
        float low = TvFrame.BAND_BOTTOM;
        float z = TvFrame.FRONT_Z;

        // The top corners sit on the band, the lower ones on the taller bottom band.
        whole(out, pose, TvFrame.CORNER_TL, 0, h - band, band, h, overlay, light);
        whole(out, pose, TvFrame.CORNER_TR, w - band, h - band, w, h, overlay, light);
        whole(out, pose, TvFrame.CORNER_BL, 0, 0, band, low, overlay, light);
        whole(out, pose, TvFrame.CORNER_BR, w - band, 0, w, low, overlay, light);

        // The top edge is stretched, not tiled, between the top corners.
        whole(out, pose, TvFrame.EDGE_TOP, band, h - band, w - band, h, overlay, light);
        // Side edges run from the top of the bottom band to the bottom of the top band.
        whole(out, pose, TvFrame.EDGE_LEFT, 0, low, band, h - band, overlay, light);
        whole(out, pose, TvFrame.EDGE_RIGHT, w - band, low, w, h - band, overlay, light);

        // The chin sits at the right end of the bottom band; the bottom edge is
        // tiled from the left corner up to it.
        float chinStart = w - band - TvFrame.CHIN.unitsWide();
        // The chin is 22 pixels, so it fills 11 units just left of the right corner.
        whole(out, pose, TvFrame.CHIN, chinStart, 0, w - band, low, overlay, light);
        var bottom = TvFrame.EDGE_BOTTOM;
        // Bottom tiles are 11 units; the last is cut at chinStart with its u cut to match. With w
        // = 32, chinStart is 18.5, so tiles cover 2.5 to 13.5 and 13.5 to 18.5, the latter using
        // 10 pixels. When chinStart is not past band, no tile is drawn.
        for (float vx = band; vx < chinStart; vx += bottom.unitsWide()) {
            float end = Math.min(vx + bottom.unitsWide(), chinStart);
            TvQuads.front(vx, 0, end, low, z,
                    bottom.u0(), bottom.v0(), bottom.u((end - vx) * TvFrame.PIXELS_PER_UNIT), bottom.v1());
            TvQuads.solid(out, pose, 0, 0, NORMAL_OUT, overlay, light);
        }

        sides(out, pose, w, h, overlay, light);

        inner(out, pose, w, h, overlay, light);

        // The screen backing, set back at the screen plane.
        whole(out, pose, TvFrame.MIDDLE, band, low, w - band, h - band, TvFrame.SCREEN_Z, overlay, light);
    }

    /**
     * A slice on the front plane.
     */
    private static void whole(VertexConsumer out, PoseStack.Pose pose, TvFrame.Slice slice, float vx0, float vy0, float vx1, float vy1, int overlay, int light) {
        whole(out, pose, slice, vx0, vy0, vx1, vy1, TvFrame.FRONT_Z, overlay, light);
    }

    /**
     * Stretches the whole slice over the rectangle at depth z.
     */
    private static void whole(VertexConsumer out, PoseStack.Pose pose, TvFrame.Slice slice, float vx0, float vy0, float vx1, float vy1, float z, int overlay, int light) {
        TvQuads.front(vx0, vy0, vx1, vy1, z, slice.u0(), slice.v0(), slice.u1(), slice.v1());
        TvQuads.solid(out, pose, 0, 0, NORMAL_OUT, overlay, light);
    }

    /// The outer walls from the front plane back to the wall depth, tiled with
    /// `side` one block at a time.
    private static void sides(VertexConsumer out, PoseStack.Pose pose, float w, float h, int overlay, int light) {
        var side = TvFrame.SIDE;
        float front = TvFrame.FRONT_Z;
        float wall = TvFrame.WALL_Z;
        // One tile per block, matching UNITS_PER_BLOCK; tiles step in whole 16-unit steps from 0.
        float tile = 16f;

        // Left (x = 0) and right (x = w) walls.
        for (float vy = 0; vy < h; vy += tile) {
            float top = vy + tile;
            for (int k = 0; k < 2; k++) {
                float vx = k == 0 ? 0 : w;
                // On side walls the slice's u runs from front to back and its v along the height.
                TvQuads.corner(0, vx, vy, front, side.u0(), side.v1());
                TvQuads.corner(1, vx, vy, wall, side.u1(), side.v1());
                TvQuads.corner(2, vx, top, wall, side.u1(), side.v0());
                TvQuads.corner(3, vx, top, front, side.u0(), side.v0());
                // The normal's x is 1 for the wall at x = 0 and NORMAL_OUT for the wall at x = w.
                TvQuads.solid(out, pose, k == 0 ? 1 : NORMAL_OUT, 0, 0, overlay, light);
            }
        }

        // Bottom (y = 0) and top (y = h) walls.
        for (float vx = 0; vx < w; vx += tile) {
            float end = vx + tile;
            for (int k = 0; k < 2; k++) {
                float vy = k == 0 ? 0 : h;
                // On bottom and top walls the slice's v runs along the length and its u from front
                // to back.
                TvQuads.corner(0, vx, vy, front, side.u0(), side.v0());
                TvQuads.corner(1, end, vy, front, side.u0(), side.v1());
                TvQuads.corner(2, end, vy, wall, side.u1(), side.v1());
                TvQuads.corner(3, vx, vy, wall, side.u1(), side.v0());
                // The normal's y is -1 for the wall at y = 0 and 1 for the wall at y = h.
                TvQuads.solid(out, pose, 0, k == 0 ? -1 : 1, 0, overlay, light);
            }
        }
    }

    /// The four inner walls from the front plane down to the screen plane, each
    /// textured with the one-pixel row or column of its edge strip that faces the
    /// opening.
    private static void inner(VertexConsumer out, PoseStack.Pose pose, float w, float h, int overlay, int light) {
        float band = TvFrame.BAND;
        float low = TvFrame.BAND_BOTTOM;

        // Left wall: the strip's rightmost column.
        var left = TvFrame.EDGE_LEFT;
        // EDGE_LEFT is 5 pixels wide, so this takes atlas column 223 to 224.
        wall(left.u(left.width() - 1), left.u1(), left.v0(), left.v1(), band, low, band, h - band, true);
        TvQuads.solid(out, pose, -1, 0, 0, overlay, light);

        // Right wall: the strip's leftmost column.
        var right = TvFrame.EDGE_RIGHT;
        // Atlas column 226 to 227, the one-pixel column next to the opening.
        wall(right.u0(), right.u(1), right.v0(), right.v1(), w - band, low, w - band, h - band, true);
        TvQuads.solid(out, pose, 1, 0, 0, overlay, light);

        // Top wall: the top strip's bottom row.
        var top = TvFrame.EDGE_TOP;
        // EDGE_TOP is 5 tall, so this takes atlas row 39 to 40.
        wall(top.u0(), top.u1(), top.v(top.height() - 1), top.v1(), band, h - band, w - band, h - band, false);
        TvQuads.solid(out, pose, 0, -1, 0, overlay, light);

        // Bottom wall: the bottom strip's top row.
        var bottom = TvFrame.EDGE_BOTTOM;
        // Atlas row 35 to 36, the row of the bottom strip next to the opening.
        wall(bottom.u0(), bottom.u1(), bottom.v0(), bottom.v(1), band, low, w - band, low, false);
        TvQuads.solid(out, pose, 0, 1, 0, overlay, light);
    }

    /// A wall quad from the front plane to the screen plane between two points of
    /// the plate; vertical walls run the u range in depth, horizontal ones the v range.
    private static void wall(float u0, float u1, float v0, float v1, float vx0, float vy0, float vx1, float vy1, boolean vertical) {
        float front = TvFrame.FRONT_Z;
        float screen = TvFrame.SCREEN_Z;
        if (vertical) {
            TvQuads.corner(0, vx0, vy0, front, u0, v1);
            TvQuads.corner(1, vx0, vy0, screen, u1, v1);
            TvQuads.corner(2, vx1, vy1, screen, u1, v0);
            TvQuads.corner(3, vx1, vy1, front, u0, v0);
        } else {
            TvQuads.corner(0, vx0, vy0, front, u0, v0);
            TvQuads.corner(1, vx1, vy1, front, u1, v0);
            TvQuads.corner(2, vx1, vy1, screen, u1, v1);
            TvQuads.corner(3, vx0, vy0, screen, u0, v1);
        }
    }

}
