/*
 * Draws GUI previews of pictures using the RenderType from TvPictureTextures, whose lookup also
 * starts a load on first use. Until a texture is READY, a two-tone box is drawn in its place.
 * keepPictures is called during a texture sweep to hold every library picture in the cache.
 */
package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.tv.TvLibraryPicture;
import io.github.sylelor.wirelessautomate.tv.TvPicture;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * GUI previews of TV pictures. A picture whose texture is not ready yet is
 * drawn as a neutral framed box.
 */
public final class TvPictureThumbs {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int NEUTRAL = 0xFF24272C;
    private static final int NEUTRAL_EDGE = 0xFF3C424B;
    private TvPictureThumbs() {
    }

    public static void drawFitted(GuiGraphics g, TvPicture picture, int x, int y, int side) {
        // Scales the longer side to side and centers the shorter one: 200x100 into 64 gives scale
        // 0.32, a 64x32 image placed 16 pixels down.
        float scale = side / (float) Math.max(picture.width(), picture.height());
        int w = Math.max(1, Math.round(picture.width() * scale));
        int h = Math.max(1, Math.round(picture.height() * scale));
        draw(g, picture, x + (side - w) / 2, y + (side - h) / 2, w, h);
    }

    public static void draw(GuiGraphics g, TvPicture picture, int x, int y, int w, int h) {
        RenderType type = TvPictureTextures.renderType(picture);
        // The lookup returns null while loading, failed, missing or with the server off, so all of
        // these show the placeholder.
        if (type == null) {
            g.fill(x, y, x + w, y + h, NEUTRAL_EDGE);
            // The inner fill needs room for a one-pixel border on each side; smaller boxes stay a
            // single color.
            if (w > 2 && h > 2) {
                g.fill(x + 1, y + 1, x + w - 1, y + h - 1, NEUTRAL);
            }
            return;
        }
        if (picture.animated()) {
            // Keeps the animation advancing while the thumbnail is on screen.
            TvPictureTextures.seen(picture.hash());
        }
        Matrix4f matrix = g.pose().last().pose();
        VertexConsumer c = g.bufferSource().getBuffer(type);
        // Four corners of a quad with texture v growing downward, so the image's top row lands at
        // y.
        c.addVertex(matrix, x + w, y + h, 0F).setUv(1F, 1F).setColor(WHITE);
        c.addVertex(matrix, x + w, y, 0F).setUv(1F, 0F).setColor(WHITE);
        c.addVertex(matrix, x, y, 0F).setUv(0F, 0F).setColor(WHITE);
        c.addVertex(matrix, x, y + h, 0F).setUv(0F, 1F).setColor(WHITE);
    }

    /**
     * Holds every library picture in the texture cache during a sweep, drawn or not.
     */
    static void keepPictures() {
        List<TvLibraryPicture> pictures = TvLibraryClient.pictures();
        for (int i = 0; i < pictures.size(); i++) {
            TvPictureTextures.keep(pictures.get(i).picture());
        }
    }
}
