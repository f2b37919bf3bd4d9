package io.github.sylelor.wirelessautomate.linker;

import java.util.Locale;

/**
 * Problem found for an area; {@link #NONE} means there is none.
 */
public enum LinkerProblem {

    NONE,
    NO_AREA,
    INCOMPLETE,
    OTHER_DIMENSION,
    TOO_BIG,
    TOO_FAR;

    /** Lowercase key, e.g. {@code "too_far"}. */
    public String key() {
        // Locale.ROOT keeps keys the same under any default locale, e.g. Turkish.
        return name().toLowerCase(Locale.ROOT);
    }
}
