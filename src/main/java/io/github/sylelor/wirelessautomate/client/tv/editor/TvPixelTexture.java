package io.github.sylelor.wirelessautomate.client.tv.editor;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelCanvas;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

import org.jetbrains.annotations.Nullable;

/**
 * The textures of the pixel editor: the art being drawn (its current frame with the floating
 * selection on top), the other frames for onion skin and preview, and a two-tone checker that shows
 * transparent cells. Each texel is one art cell; textures wrap, so a preview may tile them.
 * Textures are made on first use and freed by {@link #release}.
 */
final class TvPixelTexture {
    /** Virtual texture size: blit takes texel widths as ints, so UVs are passed at this precision. */
    private static final int UV = 1 << 15;
    private static final int CHECKER_DARK = 0xFF5A5A60;
    private static final int CHECKER_LIGHT = 0xFF7A7A82;

    private final Slot art = new Slot(WirelessAutomate.id("tv_pixel/art"));
    private final List<Slot> frames = new ArrayList<>();
    private final Slot checker = new Slot(WirelessAutomate.id("tv_pixel/checker"));

    /** The selection last synced with the art; its floating piece is drawn on the current frame. */
    @Nullable
    private TvPixelSelection selection;

    /** Brings the art texture up to date with the canvas and the floating selection. */
    void sync(TvPixelCanvas canvas, TvPixelSelection selection) {
        this.selection = selection;
        if (!art.stale(canvas, canvas.current(), selection.version())) {
            return;
        }
        paint(art, canvas, canvas.current(), selection);
    }

    /** The synced art, texture-space {@code u0..v1} drawn into the screen rectangle. */
    void drawArt(GuiGraphics g, int x0, int y0, int x1, int y1, float u0, float v0, float u1, float v1) {
        if (art.texture == null) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        blit(g, art.id, x0, y0, x1, y1, u0, v0, u1, v1);
        RenderSystem.disableBlend();
    }

    /** One frame of the canvas at {@code alpha} (onion skin, animation preview). */
    void drawFrame(GuiGraphics g, TvPixelCanvas canvas, int frame, float alpha,
                   int x0, int y0, int x1, int y1, float u0, float v0, float u1, float v1) {
        if (frame < 0 || frame >= canvas.frames() || alpha <= 0f) {
            return;
        }
        while (frames.size() <= frame) {
            frames.add(new Slot(WirelessAutomate.id("tv_pixel/frame_" + frames.size())));
        }
        Slot slot = frames.get(frame);
        // The current frame shows the floating piece, as on the board.
        TvPixelSelection floating = frame == canvas.current() ? selection : null;
        if (slot.stale(canvas, frame, floating == null ? -1 : floating.version())) {
            paint(slot, canvas, frame, floating);
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, Math.min(1f, alpha));
        blit(g, slot.id, x0, y0, x1, y1, u0, v0, u1, v1);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /** A checker of {@code cell}-pixel squares over the rectangle, aligned on {@code (ox, oy)}. */
    void drawChecker(GuiGraphics g, int x0, int y0, int x1, int y1, int ox, int oy, int cell) {
        if (x1 <= x0 || y1 <= y0 || cell <= 0) {
            return;
        }
        if (checker.texture == null) {
            NativeImage image = checker.image(2, 2);
            image.setPixelRGBA(0, 0, FastColor.ABGR32.fromArgb32(CHECKER_LIGHT));
            image.setPixelRGBA(1, 1, FastColor.ABGR32.fromArgb32(CHECKER_LIGHT));
            image.setPixelRGBA(1, 0, FastColor.ABGR32.fromArgb32(CHECKER_DARK));
            image.setPixelRGBA(0, 1, FastColor.ABGR32.fromArgb32(CHECKER_DARK));
            checker.texture.upload();
        }
        // The texture is two cells wide, so one texture width covers 2 * cell pixels.
        float span = 2f * cell;
        blit(g, checker.id, x0, y0, x1, y1,
                (x0 - ox) / span, (y0 - oy) / span, (x1 - ox) / span, (y1 - oy) / span);
    }

    /** Frees every texture; the next draw makes them again. */
    void release() {
        art.release();
        for (Slot slot : frames) {
            slot.release();
        }
        frames.clear();
        checker.release();
        selection = null;
    }

    private static void blit(GuiGraphics g, ResourceLocation id, int x0, int y0, int x1, int y1,
                             float u0, float v0, float u1, float v1) {
        g.blit(id, x0, y0, x1 - x0, y1 - y0, u0 * UV, v0 * UV,
                Math.round((u1 - u0) * UV), Math.round((v1 - v0) * UV), UV, UV);
    }

    /** Writes a frame's colours into the slot, with the floating piece over it when given. */
    private static void paint(Slot slot, TvPixelCanvas canvas, int frame, @Nullable TvPixelSelection selection) {
        int w = canvas.width();
        int h = canvas.height();
        NativeImage image = slot.image(w, h);
        byte[] pixels = canvas.frame(frame);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(canvas.color(pixels[y * w + x] & 0xF)));
            }
        }
        if (selection != null && selection.floating()) {
            for (int py = 0; py < selection.height(); py++) {
                for (int px = 0; px < selection.width(); px++) {
                    int index = selection.pieceAt(px, py) & 0xF;
                    int x = selection.x() + px;
                    int y = selection.y() + py;
                    // Index 0 is a hole in the piece: what lies under it shows.
                    if (index != 0 && canvas.inside(x, y)) {
                        image.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(canvas.color(index)));
                    }
                }
            }
        }
        slot.texture.upload();
        slot.remember(canvas, frame, selection == null ? -1 : selection.version());
    }

    /** One registered texture and what it was last painted from. */
    private static final class Slot {
        final ResourceLocation id;
        @Nullable
        DynamicTexture texture;
        @Nullable
        private TvPixelCanvas canvas;
        private int version = -1;
        private int frame = -1;
        private int selection = -1;
        private int hash;

        Slot(ResourceLocation id) {
            this.id = id;
        }

        boolean stale(TvPixelCanvas canvas, int frame, int selection) {
            if (texture == null || this.canvas != canvas || this.frame != frame || this.selection != selection) {
                return true;
            }
            if (version == canvas.version()) {
                return false;
            }
            // Any edit moves the version; a frame whose own colours did not change keeps its upload.
            if (hash(canvas, frame) != hash) {
                return true;
            }
            version = canvas.version();
            return false;
        }

        void remember(TvPixelCanvas canvas, int frame, int selection) {
            this.canvas = canvas;
            this.version = canvas.version();
            this.frame = frame;
            this.selection = selection;
            this.hash = hash(canvas, frame);
        }

        private static int hash(TvPixelCanvas canvas, int frame) {
            int h = Arrays.hashCode(canvas.frame(frame));
            h = 31 * h + Arrays.hashCode(canvas.palette());
            return 31 * h + (canvas.width() << 16 | canvas.height());
        }

        /** The slot's image at this size, making (and registering) a new texture when it differs. */
        NativeImage image(int width, int height) {
            NativeImage pixels = texture == null ? null : texture.getPixels();
            if (pixels == null || pixels.getWidth() != width || pixels.getHeight() != height) {
                release();
                texture = new DynamicTexture(width, height, true);
                Minecraft.getInstance().getTextureManager().register(id, texture);
                pixels = texture.getPixels();
            }
            return pixels;
        }

        void release() {
            if (texture != null) {
                Minecraft.getInstance().getTextureManager().release(id);
                texture = null;
            }
            canvas = null;
            version = -1;
        }
    }
}
