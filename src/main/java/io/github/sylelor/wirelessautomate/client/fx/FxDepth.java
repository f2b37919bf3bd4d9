/*
 * Keeps one static off-screen copy of the main render target's depth buffer. save() copies main
 * depth into it, creating or resizing the copy to match, and restore() copies it back.
 * depthTextureId() exposes it for sampling. The early flag marks a snapshot from saveEarly(), and
 * takeEarly() reports it once.
 */
package io.github.sylelor.wirelessautomate.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL30;

public final class FxDepth {
    private static TextureTarget saved;
    private static boolean early;

    private FxDepth() {}

    public static void save() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // Created on the first save and resized whenever the window size changes. Only depth is
        // copied.
        if (saved == null) {
            saved = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        } else if (saved.width != main.width || saved.height != main.height) {
            saved.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        blit(main, saved);
    }

    /** Saves now and marks the snapshot as taken early. */
    public static void saveEarly() {
        save();
        early = true;
    }

    /**
     * One-shot read: a second call returns false until saveEarly() runs again.
     */
    static boolean takeEarly() {
        boolean was = early;
        early = false;
        return was;
    }

    static void clearEarly() {
        early = false;
    }

    static void release() {
        if (saved != null) {
            saved.destroyBuffers();
            saved = null;
        }
        early = false;
    }

    public static int depthTextureId() {
        // 0 means no snapshot exists, before the first save or after release().
        return saved == null ? 0 : saved.getDepthTextureId();
    }

    public static void restore() {
        if (saved == null) {
            return;
        }
        blit(saved, Minecraft.getInstance().getMainRenderTarget());
    }

    private static void blit(RenderTarget from, RenderTarget to) {
        // Copies only depth between framebuffers, using each target's own size, then leaves the
        // main target bound for writing whichever direction was copied.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to.frameBufferId);
        // depth blits must use NEAREST
        GL30.glBlitFramebuffer(0, 0, from.width, from.height, 0, 0, to.width, to.height,
                GL30.GL_DEPTH_BUFFER_BIT, GL30.GL_NEAREST);
        // Bind the main target for drawing again.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
    }
}
