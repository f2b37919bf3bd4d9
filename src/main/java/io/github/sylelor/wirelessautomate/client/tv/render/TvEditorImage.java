package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.tv.TvClientValues;
import io.github.sylelor.wirelessautomate.client.tv.TvPreviewValues;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvLayout;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/// The TV editor preview as a live image: owns a framebuffer, paints the layout
/// into it and blits it into the editor screen.
///
/// It paints only when something it shows changes; the framebuffer keeps its
/// contents between frames, so an idle editor re-shows the same picture.
public final class TvEditorImage {
    /// The id the target texture registers under.
    private static final ResourceLocation ID = WirelessAutomate.id("tv/editor");
    /**
     * The framebuffer the image is painted into; null before the first paint and after release.
     */
    private static @Nullable TextureTarget target;
    /// The layout being painted.
    private static @Nullable TvLayout draft;
    /**
     * The values layout of the last request, compared by identity like the draft.
     */
    private static @Nullable TvLayout values;
    private static TvArea area = TvArea.SINGLE;
    /**
     * Position, revision and size of the last request; any change marks the image dirty.
     */
    private static long pos;
    private static int revision;
    /**
     * Target size in pixels; a zero or negative size leaves the image unpainted.
     */
    private static int width, height;
    /// Version of [TvClientValues] the last request was taken at.
    private static int valuesVersion;
    /// Version of [TvPreviewValues] the last request was taken at.
    private static int previewVersion;
    /// Blink phase slot at the last request: entering a new slot re-requests a
    /// paint while something blinks.
    private static long blinkSlot;
    /// Whether the last paint drew any blinking glyph; idle frames repaint only when set.
    private static boolean blinking;
    /// [TvTimed.editorVersion] at the last request.
    private static int timedVersion;
    /// [TvPictureTextures.version] at the last request.
    private static int picturesVersion;
    /**
     * A paint is pending: set by request, cleared by onFrame before it paints.
     */
    private static boolean dirty;
    /**
     * At least one paint has finished; ready, blit and pixelAt wait for it.
     */
    private static boolean painted;
    /**
     * Language the separators were last derived for; they are re-derived only when the selection
     * changes.
     */
    private static String language = "";
    /**
     * Separators used until the first paint derives them from the selected language.
     */
    private static char decimalSep = '.', groupSep = ',';
    /// Test-only instrumentation: paints performed.
    public static int paintsForTests;

    private TvEditorImage() {
    }

    /// Marks the image for repainting when any state it shows changed since the
    /// last request.
    public static void request(TvLayout draft, TvLayout values, TvArea area, long pos, int revision, int width, int height) {
        // No level is loaded outside a world; the blink slot then comes from game time 0.
        var level = Minecraft.getInstance().level;
        long slot = TvPaintMath.blinkSlot(level == null ? 0 : level.getGameTime());
        // Layouts compare by identity, so a new but equal instance still repaints; the area
        // compares by value.
        if (draft != TvEditorImage.draft || values != TvEditorImage.values || !area.equals(TvEditorImage.area)
                || pos != TvEditorImage.pos || revision != TvEditorImage.revision
                || width != TvEditorImage.width || height != TvEditorImage.height
                || valuesVersion != TvClientValues.version() || previewVersion != TvPreviewValues.version()
                || timedVersion != TvTimed.editorVersion() || picturesVersion != TvPictureTextures.version()
                // Only a paint that drew a blinking glyph waits on the boundary.
                || blinking && slot != blinkSlot) {
            // Record the whole request so the next one compares against it.
            TvEditorImage.draft = draft;
            TvEditorImage.values = values;
            TvEditorImage.area = area;
            TvEditorImage.pos = pos;
            TvEditorImage.revision = revision;
            TvEditorImage.width = width;
            TvEditorImage.height = height;
            valuesVersion = TvClientValues.version();
            previewVersion = TvPreviewValues.version();
            blinkSlot = slot;
            timedVersion = TvTimed.editorVersion();
            picturesVersion = TvPictureTextures.version();
            dirty = true;
        }
    }

    /// Paints the pending request, if any, into the target.
    public static void onFrame() {
        // Nothing pending, no draft or an empty size: the target keeps its last picture.
        if (!dirty || draft == null || width <= 0 || height <= 0) {
            return;
        }
        // Cleared before painting, so a paint that throws is not retried until a request changes
        // something.
        dirty = false;
        var minecraft = Minecraft.getInstance();
        // Refresh separators first so numbers in this paint follow the current language.
        separators(minecraft);
        // The paint installs its own projection; restore the current one afterwards.
        var projection = RenderSystem.getProjectionMatrix();
        // The vertex sorting is saved too, since setProjectionMatrix takes both back.
        var sorting = RenderSystem.getVertexSorting();
        var previous = target;
        boolean backdrop = TvPaintIcon.has(draft);
        // ensure may hand back a new target, for a new size or backdrop; the texture id is then
        // re-registered so blit samples it.
        target = TvTargets.ensure(target, width, height, backdrop);
        if (target != previous) {
            minecraft.getTextureManager().register(ID, new TvTargetTexture(target));
        }
        // The draft's positions are authored in area-space pixels; project them onto
        // the (possibly scaled-down) target.
        float scale = (float) width / area.pixelWidth();
        long gameTime = minecraft.level == null ? 0 : minecraft.level.getGameTime();
        var g = TvTargets.begin(minecraft, target, width, height, scale);
        int animated = TvPainter.paint(g, minecraft.font, draft, values, area, pos, revision, decimalSep, groupSep, TvPaintMath.blinkOff(gameTime), scale, height, true);
        // Bit 0 of the paint result is a blinking glyph; bits 1 to 5 are the timed elements below.
        blinking = (animated & 1) != 0;
        // Report the timed elements the paint drew to TvTimed.
        TvTimed.editor(
                (animated & 2) != 0,
                (animated & 4) != 0,
                (animated & 8) != 0,
                (animated & 0x10) != 0,
                (animated & 0x20) != 0 ? TvPaintImage.artNext : Long.MAX_VALUE);
        // End the paint before restoring state, then point later draws back at the main target.
        TvTargets.end(g);
        RenderSystem.setProjectionMatrix(projection, sorting);
        minecraft.getMainRenderTarget().bindWrite(true);
        painted = true;
        paintsForTests++;
    }

    /**
     * True once a paint has reached the current target.
     */
    public static boolean ready() {
        return painted && target != null;
    }

    /// Blits the painted target.
    public static void blit(GuiGraphics g, int x, int y, int w, int h) {
        if (!ready()) {
            return;
        }
        RenderSystem.setShaderTexture(0, ID);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.enableBlend();
        // Premultiplied blending; V is flipped so the image is upright.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        var pose = g.pose().last().pose();
        var buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        buffer.addVertex(pose, x, y, 0).setUv(0, 1);
        buffer.addVertex(pose, x, y + h, 0).setUv(0, 0);
        buffer.addVertex(pose, x + w, y + h, 0).setUv(1, 0);
        buffer.addVertex(pose, x + w, y, 0).setUv(1, 1);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        // Back to the default blend so later GUI draws are not blended as premultiplied.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /// The painted pixel under a (u, v) panel coordinate as straight ARGB; `0`
    /// until painted or where the pixel is fully transparent.
    public static int pixelAt(double u, double v) {
        if (!ready() || target == null) {
            return 0;
        }
        // Clamped so u = 1 still hits the last column; for example width 200 and u 0.5 give column
        // 100.
        int px = Math.max(0, Math.min(width - 1, (int) (u * width)));
        // GL rows count from the bottom, so v = 0 reads row height - 1; height 100 and v 0.25 give
        // row 74.
        int py = Math.max(0, Math.min(height - 1, height - 1 - (int) (v * height)));
        try (var stack = MemoryStack.stackPush()) {
            // One RGBA pixel; the stack memory is popped when the try block ends.
            var buffer = stack.malloc(4);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
            GL11.glReadPixels(px, py, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
            // Rebinds the main target for reading so later reads are not taken from this target.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, Minecraft.getInstance().getMainRenderTarget().frameBufferId);
            // The target is premultiplied (RGBA byte order); undo it for straight colour.
            int a = buffer.get(3) & 0xFF;
            // Also keeps the divisions below from dividing by zero.
            if (a == 0) {
                return 0;
            }
            // For example, red 64 at alpha 128 gives 127; the clamp caps channels that exceed
            // alpha.
            int r = Math.min(255, (buffer.get(0) & 0xFF) * 255 / a);
            int g = Math.min(255, (buffer.get(1) & 0xFF) * 255 / a);
            int b = Math.min(255, (buffer.get(2) & 0xFF) * 255 / a);
            return (a << 24) | (r << 16) | (g << 8) | b;
        }
    }

    /// Destroys the target and drops the state.
    public static void release() {
        if (target != null) {
            // The texture registration goes before the buffers it wraps are destroyed.
            Minecraft.getInstance().getTextureManager().release(ID);
            target.destroyBuffers();
            target = null;
        }
        // With no draft, the next request differs by identity and repaints.
        draft = values = null;
        width = height = 0;
        dirty = painted = blinking = false;
        TvTimed.editorClosed();
        TvArtTextures.sweep();
    }

    /**
     * Pass the draft to the texture caches; all three do nothing while no draft is held.
     */
    static void keepArts() {
        if (draft != null) {
            TvArtTextures.keep(draft);
        }
    }

    static void keepPictures() {
        if (draft != null) {
            TvPictureTextures.keep(draft);
        }
    }

    static void seenPictures() {
        if (draft != null) {
            TvPictureTextures.seen(draft);
        }
    }

    private static void separators(Minecraft minecraft) {
        var language = minecraft.getLanguageManager().getSelected();
        if (!language.equals(TvEditorImage.language)) {
            TvEditorImage.language = language;
            // Minecraft language codes use an underscore, while language tags need a hyphen.
            var symbols = DecimalFormatSymbols.getInstance(Locale.forLanguageTag(language.replace('_', '-')));
            decimalSep = symbols.getDecimalSeparator();
            groupSep = symbols.getGroupingSeparator();
        }
    }
}
