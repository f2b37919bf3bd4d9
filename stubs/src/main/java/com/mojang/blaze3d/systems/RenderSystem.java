// Stand-in for Minecraft's RenderSystem: render state calls as no-ops; matrices and shader slots are kept.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final ResourceLocation[] SHADER_TEXTURE_LOCATIONS = new ResourceLocation[12];
    private static Supplier<ShaderInstance> shader = () -> null;

    private RenderSystem() {}

    public static void assertOnRenderThread() {}

    public static boolean isOnRenderThread() {
        return true;
    }

    /**
     * The call runs at once on the caller's thread here; Minecraft queues it to run later on the
     * render thread.
     */
    public static void recordRenderCall(Runnable call) {
        call.run();
    }

    /**
     * Fixed here; Minecraft asks the GL driver for the largest supported texture size.
     */
    public static int maxSupportedTextureSize() {
        return 16384;
    }

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor src,
            com.mojang.blaze3d.platform.GlStateManager.DestFactor dst) {}

    public static void blendFunc(int src, int dst) {}

    public static void blendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcColor,
            com.mojang.blaze3d.platform.GlStateManager.DestFactor dstColor,
            com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcAlpha,
            com.mojang.blaze3d.platform.GlStateManager.DestFactor dstAlpha) {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void depthFunc(int func) {}

    public static void depthMask(boolean mask) {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}

    public static void enableScissor(int x, int y, int width, int height) {}

    public static void disableScissor() {}

    public static void activeTexture(int unit) {}

    public static void bindTexture(int id) {}

    public static void viewport(int x, int y, int width, int height) {}

    public static void clear(int mask, boolean checkError) {}

    public static void clearColor(float r, float g, float b, float a) {}

    public static void clearDepth(double depth) {}

    public static void enablePolygonOffset() {}

    public static void disablePolygonOffset() {}

    public static void polygonOffset(float factor, float units) {}

    public static void lineWidth(float width) {}

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static void setShaderTexture(int slot, ResourceLocation texture) {
        // Only the location is kept, so getShaderTexture still gives the slot's last numeric id,
        // or 0; Minecraft looks the texture up and stores its id in the slot.
        SHADER_TEXTURE_LOCATIONS[slot] = texture;
    }

    public static void setShaderTexture(int slot, int textureId) {
        SHADER_TEXTURES[slot] = textureId;
    }

    public static int getShaderTexture(int slot) {
        return SHADER_TEXTURES[slot];
    }

    public static void setShaderLights(Vector3f light0, Vector3f light1) {}

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting vertexSorting) {
        projection = new Matrix4f(matrix);
        sorting = vertexSorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static VertexSorting getVertexSorting() {
        return sorting;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedSorting = sorting;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        sorting = savedSorting;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static Matrix4f getModelViewMatrix() {
        // Returns the stack itself, so pushes and changes show at once and applyModelViewMatrix
        // adds nothing; Minecraft returns a copy taken when applyModelViewMatrix is called.
        return MODEL_VIEW;
    }

    public static void applyModelViewMatrix() {}
}
