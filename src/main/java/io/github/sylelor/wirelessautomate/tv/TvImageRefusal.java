package io.github.sylelor.wirelessautomate.tv;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Why an image upload was refused. Each code has its own translation key and
 * is looked up by name; an unknown name gives null.
 */
public enum TvImageRefusal {
    DISABLED,
    NOT_ALLOWED,
    BANNED,
    COOLDOWN,
    RATE,
    FILE_TOO_BIG,
    TOO_LARGE,
    TOO_MANY_FRAMES,
    BAD_FORMAT,
    WORLD_FULL,
    QUOTA,
    LIBRARY_FULL,
    BUSY,
    MISMATCH,
    TIMEOUT,
    FAILED;

    /**
     * values() clones the array on every call, so it is cached for byName.
     */
    private static final TvImageRefusal[] VALUES = values();

    public String key() {
        // The key is built from the constant name, so renaming a constant changes its translation
        // key and what byName accepts.
        return "message.wirelessautomate.tv.image." + name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public static TvImageRefusal byName(String name) {
        for (TvImageRefusal refusal : VALUES) {
            if (refusal.name().equals(name)) return refusal;
        }
        return null;
    }
}
