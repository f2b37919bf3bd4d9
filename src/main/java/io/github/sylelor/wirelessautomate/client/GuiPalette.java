/*
 * Holds two fixed ARGB colour sets, light and dark, each filling every record component in order;
 * of picks one for a GuiTheme. Low-alpha entries such as rowHover and rowSelected tint what lies
 * beneath instead of covering it.
 */
package io.github.sylelor.wirelessautomate.client;

import io.github.sylelor.wirelessautomate.GuiTheme;

/**
 * One colour set of the mod's GUI, one component per {@link GuiPaint} colour (ARGB). {@link #of}
 * gives the light or the dark set; {@link GuiPaint#apply} installs it.
 */
public record GuiPalette(int fg, int muted, int disabled, int accent, int accentDeep, int line, int inset,
        int panel, int button, int buttonBorder, int buttonHoverBorder, int bevelLight, int bevelDark,
        int rowHover, int rowSelected, int selected, int selectedText, int darkText, int ok, int warn,
        int danger, int paused, int brass, int ring, int ruleText, int tooltipMuted, int tooltipAccent,
        int viewPaper, int viewGrid) {

    /**
     * Arguments are positional in header order, so a new component needs a value at the same place
     * in both sets.
     */
    public static final GuiPalette LIGHT = new GuiPalette(
            0xFF2B2B2B, 0xFF66666B, 0xFFA3A3A8, 0xFF2F7FD0, 0xFF1F5A96, 0xFFC6C6CC, 0xFFE4E4E8,
            0xFFF3F3F5, 0xFFFBFBFC, 0xFFB5B5BC, 0xFF2F7FD0, 0xFFFFFFFF, 0xFF9C9CA3,
            0x1A000000, 0x332F7FD0, 0xFF2F7FD0, 0xFFFFFFFF, 0xFF1E1E1E, 0xFF2E9A4E, 0xFFC9821A,
            0xFFCC3B35, 0xFF8478AE, 0xFFAE8638, 0xFFFFFFFF, 0xFF6E52B8, 0xFFA8A8B0, 0xFF7FC4FF,
            0xFFF1EEE4, 0xFFDCD7C8);

    /**
     * Here rowHover is translucent white (0x22FFFFFF), so hovered rows lighten instead of darken.
     */
    public static final GuiPalette DARK = new GuiPalette(
            0xFFE6E6E9, 0xFF9E9EA6, 0xFF5F5F66, 0xFF5AA8F0, 0xFF3A7FC0, 0xFF3E3E44, 0xFF1B1B1F,
            0xFF26262A, 0xFF313136, 0xFF4C4C53, 0xFF5AA8F0, 0xFF3A3A40, 0xFF131316,
            0x22FFFFFF, 0x445AA8F0, 0xFF5AA8F0, 0xFF101014, 0xFF1E1E1E, 0xFF4CC46E, 0xFFE8A23A,
            0xFFE8605A, 0xFFA89ED0, 0xFFC9A24E, 0xFF26262A, 0xFFB39CF2, 0xFFA8A8B0, 0xFF7FC4FF,
            0xFF1E1E22, 0xFF2E2E34);

    public static GuiPalette of(GuiTheme theme) {
        // Any theme but DARK, null included, gives LIGHT.
        return theme == GuiTheme.DARK ? DARK : LIGHT;
    }
}
