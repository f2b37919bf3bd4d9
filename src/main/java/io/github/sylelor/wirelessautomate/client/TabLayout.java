package io.github.sylelor.wirelessautomate.client;

/**
 * Fits a row of tabs into a width. Every tab keeps its name when all fit ({@link Mode#FULL});
 * otherwise only the active tab is named and the others shrink to icons
 * ({@link Mode#ACTIVE_NAME}); when even that does not fit, every tab is an icon
 * ({@link Mode#ICONS}). Tabs are separated by 3 px gaps.
 */
public final class TabLayout {

    /** Width of a tab showing only its icon. */
    public static final int ICON_W = 24;
    private static final int GAP = 3;

    public enum Mode { FULL, ACTIVE_NAME, ICONS }

    /** The chosen mode and each tab's width. */
    public record Result(Mode mode, int[] widths) {}

    private TabLayout() {}

    public static Result choose(int[] natural, int active, int room) {
        int n = natural.length;
        int gaps = Math.max(0, n - 1) * GAP;
        int full = gaps;
        for (int w : natural) full += w;
        if (full <= room) return new Result(Mode.FULL, natural.clone());
        int[] widths = new int[n];
        java.util.Arrays.fill(widths, ICON_W);
        if (n > 0 && active >= 0 && active < n) {
            int named = Math.max(ICON_W, natural[active]);
            if (gaps + (n - 1) * ICON_W + named <= room) {
                widths[active] = named;
                return new Result(Mode.ACTIVE_NAME, widths);
            }
        }
        return new Result(Mode.ICONS, widths);
    }
}
