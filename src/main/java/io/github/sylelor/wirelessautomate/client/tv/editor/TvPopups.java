package io.github.sylelor.wirelessautomate.client.tv.editor;

import org.jetbrains.annotations.Nullable;

/**
 * The editor's single popup slot: at most one popup is open at a time. Opening
 * another closes the current one through its close hook.
 */
final class TvPopups {
    /**
     * Holds at most one popup.
     */
    @Nullable
    private TvPopup current;
    /**
     * Stays NONE until the owner supplies bounds.
     */
    private TvRect bounds = TvRect.NONE;

    void bounds(TvRect bounds) {
        this.bounds = bounds;
    }

    TvRect bounds() {
        return bounds;
    }

    void open(TvPopup popup) {
        close();
        current = popup;
    }

    void close() {
        TvPopup old = current;
        // Cleared before the hook runs, so a hook that calls close() again does not fire closed()
        // a second time.
        current = null;
        if (old != null) {
            old.closed();
        }
    }

    boolean isOpen() {
        return current != null;
    }

    @Nullable
    TvPopup current() {
        return current;
    }
}
