// Stand-in for Minecraft's GlStateManager: low-level GL calls, all no-ops (nothing is drawn).
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private static int boundTexture;

    private GlStateManager() {}

    public static void _bindTexture(int id) {
        boundTexture = id;
    }

    /**
     * The unit is ignored, so this stub returns the last id bound on any unit, where Minecraft
     * keeps one binding per texture unit.
     */
    public static int _getTextureId(int unit) {
        return boundTexture;
    }

    public static void _glBindFramebuffer(int target, int id) {}

    public static void _pixelStore(int name, int value) {}

    public static void _texParameter(int target, int name, int value) {}

    public static void _texParameter(int target, int name, float value) {}

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int format, int type, java.nio.IntBuffer pixels) {}

    public static void _texSubImage2D(int target, int level, int x, int y, int width, int height, int format,
            int type, long pixels) {}

    public static void _activeTexture(int unit) {}

    public static void _enableBlend() {}

    public static void _disableBlend() {}

    public static void _viewport(int x, int y, int width, int height) {}

    public enum SourceFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA,
        ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA,
        ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_ALPHA_SATURATE, SRC_COLOR, ZERO
    }

    public enum DestFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA,
        ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA,
        ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_COLOR, ZERO
    }
}
