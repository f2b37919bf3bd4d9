/*
 * Lists the accepted upload formats with their file extensions, and looks a format up either by
 * extension or by its position in the declaration order.
 */
package io.github.sylelor.wirelessautomate.tv;

import org.jetbrains.annotations.Nullable;

/**
 * The formats an upload may carry.
 */
public enum TvImageFormat {
    PNG("png"),
    JPG("jpg"),
    GIF("gif");

    /**
     * Cached once because values() builds a new array on every call; byId indexes into it, so an
     * id is the declaration position: PNG 0, JPG 1, GIF 2.
     */
    private static final TvImageFormat[] FORMATS = values();

    private final String ext;

    TvImageFormat(String ext) {
        this.ext = ext;
    }

    public String ext() {
        return ext;
    }

    @Nullable
    public static TvImageFormat byExt(String ext) {
        for (TvImageFormat format : FORMATS) {
            // Exact, case-sensitive match: "png" finds PNG, "PNG" or "jpeg" give null.
            if (format.ext.equals(ext)) return format;
        }
        return null;
    }

    @Nullable
    public static TvImageFormat byId(int id) {
        // Any id outside 0 to 2, such as -1 or 3, gives null instead of an array index exception.
        return id < 0 || id >= FORMATS.length ? null : FORMATS[id];
    }
}
