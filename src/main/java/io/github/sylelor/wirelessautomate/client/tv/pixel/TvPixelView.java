package io.github.sylelor.wirelessautomate.client.tv.pixel;

/**
 * Zoom/pan do canvas, zoom ancorado no ponteiro ({@link #zoomAt}),
 * ajuste automático ({@link #fit}) e conversão de coordenada do quadro
 * em célula.
 */
public final class TvPixelView {
    /**
     * The steps must stay ascending, because fit and zoomAt both walk the table in order.
     */
    static final int[] ZOOMS = { 1, 2, 3, 4, 6, 8, 10, 12, 16, 20, 24, 32, 40, 48 };
    public static final int MIN_ZOOM = ZOOMS[0];
    public static final int MAX_ZOOM = ZOOMS[ZOOMS.length - 1];

    /* margem total deixada em volta da arte no ajuste                  */
    static final int FIT_MARGIN = 24;

    private int zoom = 20, panX, panY;

    public int zoom() { return zoom; }
    public int panX() { return panX; }
    public int panY() { return panY; }

    /** Célula sob a coordenada do quadro. */
    public int cellX(double boardX) { return (int) Math.floor((boardX - panX) / zoom); }
    public int cellY(double boardY) { return (int) Math.floor((boardY - panY) / zoom); }

    /** Maior degrau que cabe com margem, centrado. */
    public void fit(int boardW, int boardH, int artW, int artH) {
        // room is screen pixels per art pixel. Board 300 with art 16 gives 276 / 16 = 17.25, so
        // zoom 16 is chosen. If no step fits, zoom 1 is used.
        double room = Math.min((boardW - FIT_MARGIN) / (double) artW, (boardH - FIT_MARGIN) / (double) artH);
        int chosen = ZOOMS[0];
        for (int z : ZOOMS) if (z <= room) chosen = z;
        zoom = chosen;
        panX = Math.round((boardW - artW * zoom) / 2f);
        panY = Math.round((boardH - artH * zoom) / 2f);
    }

    /** Âncora em (mx,my): o pixel sob o ponteiro permanece sob ele. */
    public boolean zoomAt(double mx, double my, int dir) {
        // A zoom not in the table snaps to the first step at or above it before the step is taken.
        int at = 0;
        while (at < ZOOMS.length - 1 && ZOOMS[at] < zoom) at++;   /* snap */
        int next = ZOOMS[Math.max(0, Math.min(ZOOMS.length - 1, at + Integer.signum(dir)))];
        if (next == zoom) return false;
        // Scales the pointer's distance from the pan. With pan 0, zoom 10 to 20 and pointer at
        // 100: pan becomes -100, and cell 10 stays under the pointer.
        panX = (int) Math.round(mx - (mx - panX) * (double) next / zoom);
        panY = (int) Math.round(my - (my - panY) * (double) next / zoom);
        zoom = next;
        return true;
    }

    /** Centra a célula (x,y) no meio do quadro. */
    public void centerOn(double x, double y, int boardW, int boardH) {
        panX = (int) Math.round(boardW / 2.0 - (x + 0.5) * zoom);
        panY = (int) Math.round(boardH / 2.0 - (y + 0.5) * zoom);
    }

    public void panTo(int x, int y) { panX = x; panY = y; }
    public void panBy(int dx, int dy) { panX += dx; panY += dy; }
}
