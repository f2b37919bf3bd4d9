package io.github.sylelor.wirelessautomate.client.dock;

import io.github.sylelor.wirelessautomate.dock.DockStatus;

/** Posições da tela de painel em pixels, sem estado. */
final class DockLayout {

    private DockLayout() {}

    static final int W = 336;
    static final int X0 = 8;
    static final int ROWS = 6;

    static final int HEAD_TEXT_Y = 11;
    static final int EYE_X = 8;
    static final int TITLE_X = 17;
    static final int PILL_Y = 9;
    static final int PILL_H = 11;
    static final int THEME_X = 317;
    static final int THEME_Y = 9;

    static final int SUMMARY_Y = 27;
    static final int BAR_H = 4;
    static final int BAR_DY = 2;
    static final int SUMMARY_GAP = 6;

    static final int ROWS_X = X0;
    /**
     * Rows begin at 27 + 8 + 6 = 41, under the summary bar.
     */
    static final int ROWS_Y = SUMMARY_Y + 8 + 6;
    static final int ROWS_W = W - X0 * 2;
    static final int ROW_H = 27;
    static final int ROWS_H = ROW_H * ROWS;
    /**
     * Screen height is 41 + 27 * 6 + 8 = 211.
     */
    static final int H = ROWS_Y + ROWS_H + X0;

    static final int TAG_X = 11;
    static final int TAG_W = 42;
    static final int TAG_DY = 3;
    static final int TAG_H = ROW_H - TAG_DY * 2;
    static final int ICON_X = 58;
    /**
     * Centers a 16-pixel item in a 27-pixel row: (27 - 16) / 2 = 5.
     */
    static final int ICON_DY = (ROW_H - 16) / 2;
    static final int NAME_X = 79;
    /**
     * RIGHT is 8 + 320 - 5 = 323, which makes TEXT_W 323 - 79 = 244.
     */
    static final int RIGHT = ROWS_X + ROWS_W - 5;
    static final int TEXT_W = RIGHT - NAME_X;
    static final int LINE1_DY = 5;
    static final int LINE2_DY = LINE1_DY + 11;
    static final int GAP = 8;
    static final int SIGN = 7;
    static final int SIGN_TEXT = SIGN + 3;

    static final int TIP_W = 220;

    /** Os tipos de sinal que um estado pode mostrar. */
    static final int SIGNAL_OK = 0;
    static final int SIGNAL_WARN = 1;
    static final int SIGNAL_ERROR = 2;
    static final int SIGNAL_IDLE = 3;

    /** Topo da fileira {@code row}. */
    static int rowTop(int row) {
        return ROWS_Y + row * ROW_H;
    }

    /** Que fileira está sob (mx,my) relativos à janela; {@code -1} fora da área. */
    static int rowAt(double mx, double my) {
        // The far edges are excluded, so the result is always between 0 and ROWS - 1. For example,
        // my = 68 is 27 past ROWS_Y and falls in row 1.
        if (mx < ROWS_X || mx >= ROWS_X + ROWS_W || my < ROWS_Y || my >= ROWS_Y + ROWS_H) return -1;
        return (int) ((my - ROWS_Y) / ROW_H);
    }

    /** Largura do nome depois da contagem, nunca negativa. */
    static int nameWidth(int countWidth) {
        int width = TEXT_W;
        // The gap is charged only when a count is actually shown.
        if (countWidth > 0) width -= countWidth + GAP;
        return Math.max(0, width);
    }

    /** O sinal que um estado mostra. */
    static int signal(DockStatus.State state) {
        // There is no default branch, so a new State constant will not compile until it is mapped
        // here.
        return switch (state) {
            case NO_PROVIDER, NO_MACHINES, PROVIDER_LOCK, CRAFTING_PATTERN, MIXED -> SIGNAL_ERROR;
            case PROVIDER_FULL, ALL_FULL, PENDING -> SIGNAL_WARN;
            case WORKING -> SIGNAL_OK;
            case READY, FREE -> SIGNAL_IDLE;
        };
    }

    /** Largura da barra de carga, depois de descontar o texto à esquerda e o raio à direita. */
    static int barWidth(int leftWidth, int radiusWidth) {
        // The 12 is 6 pixels before the bar plus 6 between the bar and the radius text.
        return Math.max(0, ROWS_W - leftWidth - radiusWidth - 12);
    }

    /** Quanto da barra está cheio; a conta em long evita estouro do inteiro. */
    static int barFill(int width, int total, int max) {
        // With no maximum, any total fills the bar and zero leaves it empty. Otherwise, width 100,
        // total 3 and max 8 give 37; a total over max is clamped to the full width.
        if (max <= 0) return total > 0 ? width : 0;
        return (int) Math.min(width, (long) width * total / max);
    }
}
