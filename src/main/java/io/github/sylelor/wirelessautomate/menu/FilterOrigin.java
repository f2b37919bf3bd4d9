package io.github.sylelor.wirelessautomate.menu;

/**
 * Where a filter screen was opened from.
 */
public enum FilterOrigin {
    /**
     * Ordinals follow this declaration order, so reordering changes any ordinal that is stored or
     * sent.
     */
    NEAR,
    REMOTE_ROUTER,
    TABLET
}
