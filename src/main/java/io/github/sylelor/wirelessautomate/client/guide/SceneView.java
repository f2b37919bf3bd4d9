package io.github.sylelor.wirelessautomate.client.guide;

import io.github.sylelor.wirelessautomate.client.guide.doc.SceneCamera;

/**
 * Camera for a scene: drag to turn, scroll to zoom.
 */
public final class SceneView {

    /** Degrees of turn per pixel of drag. */
    public static final double DEGREES_PER_PIXEL = 0.5;
    /** Zoom factor per scroll notch. */
    public static final double ZOOM_STEP = 1.1;
    /** Zoom bounds. */
    public static final double ZOOM_MIN = 0.5, ZOOM_MAX = 3.0;
    /** Pitch bounds, in degrees. */
    public static final double PITCH_MIN = 0, PITCH_MAX = 90;

    /**
     * The home values serve reset and isHome. The home pitch is clamped into [0, 90] so the pitch
     * bounds hold from the start.
     */
    private final double homeYaw, homePitch, frame;
    private double yaw, pitch;
    private double zoom = 1;
    /** Bumps on every change, so projections are recomputed only when the view changes. */
    private int version;

    public SceneView(SceneCamera camera, double pageZoom) {
        homeYaw = camera.yaw();
        homePitch = Math.clamp(camera.pitch(), PITCH_MIN, PITCH_MAX);
        frame = frame(pageZoom);
        yaw = homeYaw;
        pitch = homePitch;
    }

    /** Scale of the scene for the given page zoom, clamped to [0.5, 1]. */
    public static double frame(double pageZoom) {
        // pageZoom 0 gives 0.5 and pageZoom 2 gives 0.75; 4 or more gives 1, and negative values
        // give 0.5.
        return Math.clamp(0.5 + pageZoom / 8, 0.5, 1);
    }

    /** Turns by the drag: yaw wraps into [0, 360), pitch is clamped. */
    public void drag(double dxPixels, double dyPixels) {
        double d = yaw + dxPixels * DEGREES_PER_PIXEL;
        // Java's % keeps the sign: -30 % 360 is -30, and the +360 below turns it into 330.
        d %= 360;
        double p = Math.clamp(pitch + dyPixels * DEGREES_PER_PIXEL, PITCH_MIN, PITCH_MAX);
        set(d < 0 ? d + 360 : d, p, zoom);
    }

    /**
     * delta counts notches and may be fractional or negative. Two notches multiply the zoom by
     * 1.1^2 = 1.21.
     */
    public void scroll(double delta) {
        set(yaw, pitch, Math.clamp(zoom * Math.pow(ZOOM_STEP, delta), ZOOM_MIN, ZOOM_MAX));
    }

    /** Back to the scene's own camera and zoom 1. */
    public void reset() {
        set(homeYaw, homePitch, 1);
    }

    private void set(double y, double p, double z) {
        // A change that alters nothing does not bump version, so cached projections stay valid.
        if (y == yaw && p == pitch && z == zoom) return;
        yaw = y;
        pitch = p;
        zoom = z;
        version++;
    }

    public double yaw() { return yaw; }

    public double pitch() { return pitch; }

    public double zoom() { return zoom; }

    /** The frame times the zoom. */
    public double scale() { return frame * zoom; }

    public record State(double yaw, double pitch, double zoom) {}

    public int version() { return version; }

    public State state() {
        return new State(yaw, pitch, zoom);
    }

    /**
     * Doubles are compared exactly, so a view dragged away and back is home only if every value
     * matches bit for bit.
     */
    public boolean isHome() {
        // Exact comparison with the home view.
        return state().equals(new State(homeYaw, homePitch, 1));
    }

}
