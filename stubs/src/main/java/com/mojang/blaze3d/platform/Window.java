// Stand-in for Minecraft's Window: a window of a size the host sets, with the GUI scale arithmetic.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private double guiScale;
    private boolean fullscreen;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(calculateScale(0, false));
    }

    /** A fake GLFW window handle. */
    public long getWindow() {
        return 1L;
    }

    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height && width / (scale + 1) >= 320
                && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
        int w = (int) (width / scale);
        guiScaledWidth = width / scale > w ? w + 1 : w;
        int h = (int) (height / scale);
        guiScaledHeight = height / scale > h ? h + 1 : h;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getX() {
        // Fixed at the origin here; Minecraft reports the window's position on screen.
        return 0;
    }

    public int getY() {
        return 0;
    }

    /** Sets the framebuffer size; the GUI scale is kept, so call Minecraft#resizeDisplay after. */
    public void setWindowed(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        fullscreen = false;
        setGuiScale(guiScale);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void toggleFullScreen() {
        fullscreen = !fullscreen;
    }

    public void setTitle(String title) {}

    public void updateVsync(boolean vsync) {}

    public void setFramerateLimit(int limit) {}

    public int getFramerateLimit() {
        // This stub always returns 260 whatever setFramerateLimit was given, where Minecraft
        // returns the limit last set.
        return 260;
    }
}
