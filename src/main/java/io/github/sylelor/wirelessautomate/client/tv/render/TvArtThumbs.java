package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;

/**
 * Draws arts on small GUI surfaces such as library thumbnails: one
 * texture per art (see {@link TvArtTextures}), one quad per draw.
 *
 * <p>Quads are queued in the GUI buffer; bracket a batch of draws with
 * {@link #begin}/{@link #end}, which flush it. {@link #draw} flushes
 * around a single quad.
 */
public final class TvArtThumbs {
    private TvArtThumbs() {}

    private static final int WHITE = 0xFFFFFFFF;

    /** Single-quad draw, flushing around itself. Animated art shows the
     * current frame. */
    public static void draw(GuiGraphics g, TvPixelArt art, int x, int y, int w, int h) {
        // Flushing before and after keeps this quad out of any other batch.
        begin(g);
        quad(g, art, x, y, w, h);
        end(g);
    }

    /** Starts a batch: flushes what was already pending. */
    public static void begin(GuiGraphics g) { g.flush(); }

    /** Ends the batch: flushes the queued quads. */
    public static void end(GuiGraphics g) { g.flush(); }

    /** The art fitted in a square slot, centred; integer scale when it fits. */
    public static void drawFitted(GuiGraphics g, TvPixelArt art, int x, int y, int side) {
        int longest = Math.max(art.width(), art.height());
        // When it fits, integer division gives a whole scale. Art 16 in side 40 gets scale 2,
        // drawn 32 wide with 4 px on each side. Art 64 in side 40 gets scale 0.625.
        float scale = longest <= side ? (side / longest) : (side / (float) longest);   /* cabe: escala inteira */
        // A side of at least 1 px stays visible even for very thin art.
        int w = Math.max(1, Math.round(art.width() * scale)), h = Math.max(1, Math.round(art.height() * scale));
        quad(g, art, x + (side - w) / 2, y + (side - h) / 2, w, h);
    }

    private static void quad(GuiGraphics g, TvPixelArt art, int x, int y, int w, int h) {
        Matrix4f pose = g.pose().last().pose();
        // The frame comes from wall-clock milliseconds, so every thumb of the same art shows the
        // same frame.
        int frame = art.animated() ? art.frameAt(Util.getMillis()) : 0;
        VertexConsumer vc = g.bufferSource().getBuffer(TvArtTextures.renderType(art, frame));
        // UV (0,0) is the top-left corner. Vertices go counter-clockwise starting at the
        // bottom-right.
        vc.addVertex(pose, x + w, y + h, 0).setUv(1, 1).setColor(WHITE);
        vc.addVertex(pose, x + w, y, 0).setUv(1, 0).setColor(WHITE);
        vc.addVertex(pose, x, y, 0).setUv(0, 0).setColor(WHITE);
        vc.addVertex(pose, x, y + h, 0).setUv(0, 1).setColor(WHITE);
    }

    /** Stamps the library's arts as standing (called by the sweep). */
    static void keepArts() {
        List<TvPixelArt> arts = TvLibraryClient.arts();
        for (int i = 0; i < arts.size(); i++) TvArtTextures.keep(arts.get(i));
    }
}
