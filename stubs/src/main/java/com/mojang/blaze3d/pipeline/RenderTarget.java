// Stand-in for Minecraft's RenderTarget: a framebuffer that only tracks its size and ids; no GL.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.TextureUtil;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        // The framebuffer id is drawn from the same texture id counter here, where Minecraft asks
        // GL for a new framebuffer.
        frameBufferId = TextureUtil.generateTextureId();
        colorTextureId = TextureUtil.generateTextureId();
        if (useDepth) depthBufferId = TextureUtil.generateTextureId();
    }

    public void destroyBuffers() {
        frameBufferId = colorTextureId = depthBufferId = -1;
    }

    public void bindWrite(boolean setViewport) {}

    public void unbindWrite() {}

    public void bindRead() {}

    public void unbindRead() {}

    public void clear(boolean clearError) {}

    public void setClearColor(float r, float g, float b, float a) {}

    public void blitToScreen(int width, int height) {}

    public void copyDepthFrom(RenderTarget other) {}

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
}
