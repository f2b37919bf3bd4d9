package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylelor.wirelessautomate.client.tv.image.TvImageReceiver;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPicture;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvPixels;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Draws {@code IMAGE} pieces and the tiled background picture, placed by {@link TvPartStyle} - scale, alignment and
 *  vertical alignment. Cheat sheet: uvs read 0..1 as fractions of the source; an image that cannot be shown paints the
 *  neutral placeholder and never an error.*/
final class TvPaintImage {
    private static final int NEUTRAL = 0xFF24272C;
    private static final int NEUTRAL_EDGE = 0xFF3C424B;
    /** Set when an animated picture was drawn during the current paint. */
    static boolean animated;
    /** When the soonest animated pixel art drawn this paint changes frame next, or {@link Long#MAX_VALUE} when none was
     *  drawn. */
    static long artNext = Long.MAX_VALUE;
    /** The frame index of the animated pixel art drawn last. */
    static int lastArtFrame = -1;
    /** The paint's clock in milliseconds, shared by every animated source; set at the top of {@link TvPainter#paint}. */
    static long nowMs;

    private TvPaintImage() {}

    /** When false, pictures the local player did not upload draw the neutral placeholder instead. */
    static boolean showOthers = true;

    /** A resolved image's size and the {@link RenderType} it samples - {@code null} for the neutral placeholder. */
    private record Source(int width, int height, @Nullable RenderType type) {}

    /** Draws one {@code IMAGE} piece: stretched over its box at scale 0, otherwise scaled, aligned and clipped to it. */
    static void piece(GuiGraphics g, TvPiece piece, TvLayout layout) {
        // Nothing is drawn when the opacity is 0 or less, or when the id resolves to no image; in
        // both cases the animation flags stay untouched.
        TvPartStyle style = piece.style().part();
        int opacity = piece.style().opacity();
        // The lookup is skipped at zero opacity, so a fully transparent animated image raises no
        // redraw flag.
        Source source = opacity <= 0 ? null : source(layout, style.image());
        if (source == null) {
            return;
        }
        int x = piece.x();
        int y = piece.y();
        int width = piece.width();
        int height = piece.height();
        // Scale 0 stretches the whole source (uv 0..1) over the box and ignores both alignments.
        if (style.scale() == 0) {
            draw(g, source, opacity, x, y, x + width, y + height, 0, 0, 1, 1);
            return;
        }
        int scale = style.scale();
        int artWidth = source.width() * scale;
        int artHeight = source.height() * scale;
        // The alignment ordinal multiplies half the slack: ordinal 0 keeps the left edge, 1 adds
        // half, 2 adds all of it. With a 100 wide box and 40 wide art that is 0, 30 or 60.
        // floorDiv rounds negative slack (art wider than the box) down rather than toward zero.
        int originX = x + Math.floorDiv((width - artWidth) * piece.style().align().ordinal(), 2);
        int originY = y + Math.floorDiv((height - artHeight) * style.valign().ordinal(), 2);
        // The art is clipped to the box and the uvs below pick the visible fraction. With art 40
        // wide at origin -10 and a box starting at 0, x0 is 0 and u0 is 10/40 = 0.25.
        int x0 = Math.max(originX, x);
        int y0 = Math.max(originY, y);
        int x1 = Math.min(originX + artWidth, x + width);
        int y1 = Math.min(originY + artHeight, y + height);
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        draw(g, source, opacity, x0, y0, x1, y1,
            (x0 - originX) / (float) artWidth,
            (y0 - originY) / (float) artHeight,
            (x1 - originX) / (float) artWidth,
            (y1 - originY) / (float) artHeight);
    }

    /** The background picture, tiled across the whole {@code width} x {@code height} area at its scale. */
    static void tiled(GuiGraphics g, TvLayout layout, int width, int height) {
        TvBackground background = layout.background();
        Source source = background.opacity() <= 0 ? null : source(layout, background.image());
        if (source == null) {
            return;
        }
        int tile = background.scale();
        // u1 and v1 count tiles across the area. A 320 wide area over a 16 pixel source at scale 2
        // gives u1 = 10.
        draw(g, source, background.opacity(), 0, 0, width, height,
            0, 0, width / (float) (source.width() * tile),
            height / (float) (source.height() * tile));
    }

    @Nullable
    private static Source source(TvLayout layout, Optional<UUID> id) {
        if (id.isEmpty()) {
            return null;
        }
        TvPixelArt library = layout.image(id.get());
        if (library != null) {
            // An animated art steps its frames on the paint clock; artNext keeps the soonest step across this paint.
            if (library.animated()) {
                // Several animated arts in one paint keep the earliest next frame change.
                artNext = Math.min(artNext, TvPixels.nextChange(nowMs, library.fps()));
                lastArtFrame = library.frameAt(nowMs);
                return new Source(library.width(), library.height(), TvArtTextures.renderType(library, lastArtFrame));
            }
            return new Source(library.width(), library.height(), TvArtTextures.renderType(library));
        }
        TvPicture picture = layout.picture(id.get());
        if (picture == null) {
            return null;
        }
        if (!showOthers && !mine(picture)) {
            // The placeholder keeps the picture's size, so scale and alignment place it exactly
            // where the image would go.
            return new Source(picture.width(), picture.height(), null);
        }
        // Only pictures actually sampled mark the paint as animated; a hidden picture never does.
        animated |= picture.animated();
        return new Source(picture.width(), picture.height(), TvPictureTextures.renderType(picture));
    }

    /** Whether the local player uploaded this picture - by the author it carries, or else the one recorded for its hash
     *  when its bytes arrived. */
    static boolean mine(TvPicture picture) {
        // The carried author wins; otherwise the receiver's record for the hash is used. No known
        // author, or no player, counts as not mine.
        UUID self = picture.author().orElseGet(() -> TvImageReceiver.author(picture.hash()));
        Minecraft client = Minecraft.getInstance();
        return self != null && client.player != null && self.equals(client.player.getUUID());
    }

    private static void draw(GuiGraphics g, Source source, int opacity, int x0, int y0, int x1, int y1, float u0, float v0, float u1, float v1) {
        if (source.type() == null) {
            neutral(g, opacity, x0, y0, x1, y1);
        } else {
            quad(g, source.type(), opacity, x0, y0, x1, y1, u0, v0, u1, v1);
        }
    }

    /** The placeholder for an image that cannot be drawn: a flat field inside a one-pixel edge. */
    private static void neutral(GuiGraphics g, int opacity, int x0, int y0, int x1, int y1) {
        g.fill(x0, y0, x1, y1, TvPaintMath.withOpacity(NEUTRAL_EDGE, opacity));
        // Boxes 2 pixels or narrower in either direction show only the edge color.
        if (x1 - x0 > 2 && y1 - y0 > 2) {
            g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, TvPaintMath.withOpacity(NEUTRAL, opacity));
        }
    }

    /** Maps a sub-rectangle of a texture onto a screen quad, every channel of the vertex color scaled by the opacity. */
    private static void quad(GuiGraphics g, RenderType type, int opacity, int x0, int y0, int x1, int y1, float u0, float v0, float u1, float v1) {
        // Every channel is set to the alpha, which scales white uniformly. Opacity 50 gives alpha
        // 127 and a color of 0x7F7F7F7F.
        int alpha = TvPaintMath.withOpacity(0xFFFFFFFF, opacity) >>> 24;
        int color = (alpha << 24) | (alpha << 16) | (alpha << 8) | alpha;
        // Flushing before and after keeps this directly submitted quad in paint order between the
        // batched fills.
        g.flush();
        Matrix4f pose = g.pose().last().pose();
        VertexConsumer vc = g.bufferSource().getBuffer(type);
        vc.addVertex(pose, x1, y1, 0).setUv(u1, v1).setColor(color);
        vc.addVertex(pose, x1, y0, 0).setUv(u1, v0).setColor(color);
        vc.addVertex(pose, x0, y0, 0).setUv(u0, v0).setColor(color);
        vc.addVertex(pose, x0, y1, 0).setUv(u0, v1).setColor(color);
        g.flush();
    }
}
