package io.github.sylelor.wirelessautomate.network;

/**
 * A face's role. {@link #NONE} must stay ordinal 0 and there are at most four modes:
 * {@link FaceSummary} packs the ordinal in two bits.
 */
public enum PortMode {
    NONE,
    INSERT,
    EXTRACT,
    BOTH;

    /** Whether the face takes resources in. */
    public boolean inserts() {
        return this == INSERT || this == BOTH;
    }

    /** Whether the face gives resources out. */
    public boolean extracts() {
        return this == EXTRACT || this == BOTH;
    }
}
