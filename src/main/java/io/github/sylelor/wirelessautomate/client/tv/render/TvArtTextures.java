package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FastColor;

/**
 * One texture per art frame: the palette is expanded to premultiplied
 * ABGR and uploaded once with a mipmap chain. Animated arts get one
 * texture per frame. Equal arts share the same upload.
 *
 * <p>Textures whose art was not kept during a sweep are released. A sweep
 * runs every {@value #SWEEP_TICKS} client ticks, or on the next tick once
 * more than 64 arts are held.
 */
final class TvArtTextures {
    private TvArtTextures() {}

    /**
     * Per-art entry: one texture and one render type per frame, released
     * together.
     */
    private static final class Art {
        final int[] textures;
        final RenderType[] renderTypes;
        int generation;               /* sweep generation in which it lived */

        Art(int frames) {
            textures = new int[frames];
            renderTypes = new RenderType[frames];
        }
    }

    /* Entries keyed by art equality: equal pixels share one upload.    */
    private static final Map<TvPixelArt, Art> TEXTURES = new HashMap<>();
    /* Identity cache in front of TEXTURES, cleared at every sweep.      */
    private static final Map<TvPixelArt, Art> BY_INSTANCE = new IdentityHashMap<>();
    /** Sweep generations elapsed — stamped on whatever is still standing. */
    private static int generation;
    private static final int SWEEP_TICKS = 100;
    private static int ticks;

    static RenderType renderType(TvPixelArt art) { return renderType(art, 0); }

    static RenderType renderType(TvPixelArt art, int frame) {
        // The identity lookup avoids equality hashing of pixel data on every draw. It is cleared
        // at each sweep so it never holds released entries.
        Art entry = BY_INSTANCE.get(art);
        if (entry == null) {
            entry = TEXTURES.get(art);          /* equal pixels, already uploaded?           */
            if (entry == null) {
                entry = new Art(art.frames());
                // A fresh entry carries the current generation. The next sweep increments it, so
                // the entry is released unless a keepArts() call stamps it.
                entry.generation = generation;
                TEXTURES.put(art, entry);
                /* too many arts held: sweep on the next tick */
                if (TEXTURES.size() > 64) ticks = SWEEP_TICKS;
            }
            BY_INSTANCE.put(art, entry);
        }
        // frame must be in [0, frames). Each frame is uploaded lazily on its first draw.
        RenderType type = entry.renderTypes[frame];
        if (type == null) {
            entry.textures[frame] = upload(art, frame);
            type = TvRenderTypes.art(entry.textures[frame]);
            entry.renderTypes[frame] = type;
        }
        return type;
    }

    private static int upload(TvPixelArt art, int frame) {
        int w = art.width(), h = art.height();
        int[] palette = art.palette();
        byte[] pixels = art.pixels();
        // Frame pixels start at this offset and run row-major with stride w.
        int offset = art.frameOffset(frame);
        int id = TextureUtil.generateTextureId();
        TextureUtil.prepareImage(id, w, h);
        /* Palette expanded once to premultiplied ABGR. */
        int[] premultiplied = new int[palette.length];
        for (int i = 0; i < palette.length; i++)
            premultiplied[i] = FastColor.ABGR32.fromArgb32(TvPremultiply.color(palette[i]));
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            image.setPixelRGBA(x, y, premultiplied[pixels[offset + y * w + x]]);
        image.upload(0, 0, 0, 0, 0, w, h, false, false, false, true);
        // mipmaps() receives only sizes, so the new texture is bound first.
        GlStateManager._bindTexture(id);
        TvPictureTextures.mipmaps(w, h);
        return id;
    }

    static void onClientTick() {
        if (TEXTURES.isEmpty()) return;
        if (++ticks >= SWEEP_TICKS) sweep();
    }

    /**
     * Stamps the images of a layout as alive in the current generation.
     */
    static void keep(TvLayout layout) {
        List<TvPixelArt> images = layout.images();
        for (int i = 0; i < images.size(); i++) keep(images.get(i));
    }

    /**
     * Stamps an art as alive in the current generation, if it has textures.
     */
    static void keep(TvPixelArt art) {
        Art entry = TEXTURES.get(art);
        if (entry != null) entry.generation = generation;
    }

    /**
     * Full sweep: stamps the arts still in use (canvases, editor, library)
     * and releases the textures of the rest.
     */
    static void sweep() {
        ticks = 0;
        BY_INSTANCE.clear();               /* rebuilt on demand by renderType    */
        if (TEXTURES.isEmpty()) return;
        generation++;
        TvCanvases.keepArts();
        TvEditorImage.keepArts();
        TvArtThumbs.keepArts();
        Iterator<Art> it = TEXTURES.values().iterator();
        while (it.hasNext()) {
            Art entry = it.next();
            if (entry.generation != generation) {
                // An id of 0 means the frame was never uploaded, so there is nothing to release.
                for (int id : entry.textures)
                    if (id != 0) TextureUtil.releaseTextureId(id);
                it.remove();               /* the RenderTypes go with it */
            }
        }
    }

    static int countForTests() { return TEXTURES.size(); }

    /** Test hook: number of frames uploaded for the art. */
    static int framesForTests(TvPixelArt art) {
        Art entry = TEXTURES.get(art);
        int count = 0;
        if (entry != null) for (int id : entry.textures) count += id != 0 ? 1 : 0;
        return count;
    }
}
