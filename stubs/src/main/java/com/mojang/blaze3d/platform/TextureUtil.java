// Stand-in for Minecraft's TextureUtil: texture ids from a counter; nothing is uploaded.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public final class TextureUtil {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private TextureUtil() {}

    public static int generateTextureId() {
        return NEXT.getAndIncrement();
    }

    /**
     * Ids are never freed or reused here, where Minecraft deletes the GL texture.
     */
    public static void releaseTextureId(int id) {}

    public static void prepareImage(int id, int width, int height) {}

    public static void prepareImage(NativeImage.InternalGlFormat format, int id, int width, int height) {}

    public static void prepareImage(NativeImage.InternalGlFormat format, int id, int mipLevel, int width, int height) {}
}
