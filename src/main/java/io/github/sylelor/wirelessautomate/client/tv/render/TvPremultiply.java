package io.github.sylelor.wirelessautomate.client.tv.render;

import org.lwjgl.system.MemoryUtil;

/**
 * Alpha premultiply: each color channel is multiplied by its own alpha with
 * rounded integer division. Opaque pixels are left untouched and fully
 * transparent pixels become zero.
 */
public final class TvPremultiply {
    private TvPremultiply() {
    }

    public static int color(int color) {
        // The unsigned shift gives alpha as 0..255, never negative.
        int a = color >>> 24;
        if (a == 255) {
            return color;
        }
        if (a == 0) {
            return 0;
        }
        return (a << 24)
                | (times(color >> 16 & 255, a) << 16)
                | (times(color >> 8 & 255, a) << 8)
                | times(color & 255, a);
    }

    /** In-place over a tightly packed native RGBA run, 4 bytes per pixel. */
    public static void rgba(long address, long count) {
        for (long i = 0; i < count; i++) {
            long at = address + i * 4;
            int pixel = MemoryUtil.memGetInt(at);
            // Read as a native int, alpha sits in the top byte on little-endian platforms. The
            // other three channels are scaled alike, so their order does not matter.
            if (pixel >>> 24 != 255) {
                MemoryUtil.memPutInt(at, color(pixel));
            }
        }
    }

    private static int times(int channel, int alpha) {
        // Rounded division. Example: 200 at alpha 128 gives (25600+127)/255 = 100.
        return (channel * alpha + 127) / 255;
    }
}
