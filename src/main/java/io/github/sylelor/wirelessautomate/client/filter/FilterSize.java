package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.ResizeHandle;

/** The filter GUI's window size: resizable within fixed bounds. The chosen size is
 * remembered so reopening the filter (or moving to another filter) comes back the same
 * size; it clamps, never breaks, when the screen shrinks. */
final class FilterSize {

    /**
     * Also the floor for both the saved and the clamped width, even on a screen narrower than this
     * plus MARGIN.
     */
    static final int MIN_W = 392;                     // the minimum and the initial width
    static final int MIN_H = 264;                     // the minimum height
    private static final int MAX_W = 560;             // width cap
    private static final int MAX_H = 450;             // height cap
    private static final int MARGIN = 8;              // screen margin the window keeps

    private static int savedW = MIN_W;                // last chosen size, shared across filters
    private static int savedH = MIN_H + 18;           // initially one row above the minimum

    private FilterSize() {}

    static int savedWidth() {
        return savedW;
    }

    static int savedHeight() {
        return savedH;
    }

    /** The window's current width: the remembered size, clamped to what fits the screen. */
    static int width(int screenW) {
        // savedW is clamped here but never overwritten, so a roomier screen gets the remembered
        // width back.
        return Math.max(MIN_W, Math.min(savedW, maxW(screenW)));
    }

    /** {@link #width(int)}, but for the height. */
    static int height(int screenH) {
        return Math.max(MIN_H, Math.min(savedH, maxH(screenH)));
    }

    private static int maxW(int screenW) {
        // The outer max keeps MIN_W on a tiny screen: screenW 300 gives 392, and the window
        // overflows rather than shrinks.
        return Math.max(MIN_W, Math.min(MAX_W, screenW - MARGIN));
    }

    // The height snaps to a whole number of 18px rows above the minimum.
    private static int maxH(int screenH) {
        int room = Math.max(MIN_H, Math.min(MAX_H, screenH - MARGIN));
        // Example: screenH 400 gives room 392; (392 - 264) / 18 = 7 rows, so the cap is 264 + 126
        // = 390.
        return MIN_H + (room - MIN_H) / 18 * 18;
    }

    /** The new {@code {width, height}} when the handle is dragged to the mouse position.
     * The width snaps to even pixels, the height to 18px rows, both within what fits the
     * screen; a changed size is remembered. */
    static int[] drag(ResizeHandle handle, double mouseX, double mouseY,
                      int w, int h, int screenW, int screenH) {
        int newW = w;
        int newH = h;
        if (handle.changesWidth()) {
            double wanted = handle.wantedWidth(mouseX);
            // Math.round returns a long, hence the cast. Example: wanted 401 gives round(200.5) =
            // 201, so 402.
            newW = (int) Math.max(MIN_W, Math.min(maxW(screenW), Math.round(wanted / 2) * 2));
        }
        if (handle.changesHeight()) {
            // Whole 18px rows above the minimum.
            double wanted = handle.wantedHeight(mouseY);
            // Example: wanted 300 gives (36 / 18) = 2 steps, so 300. Negative steps are lifted to
            // MIN_H by the clamp.
            int steps = (int) Math.round((wanted - MIN_H) / 18.0);
            newH = Math.max(MIN_H, Math.min(maxH(screenH), MIN_H + steps * 18));
        }
        // Only a real change is stored, and it is the clamped size that is stored.
        if (newW != w || newH != h) {
            savedW = newW;
            savedH = newH;
        }
        return new int[]{newW, newH};
    }
}
