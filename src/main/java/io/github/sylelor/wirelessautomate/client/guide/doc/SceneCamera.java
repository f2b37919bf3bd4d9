package io.github.sylelor.wirelessautomate.client.guide.doc;

/** The starting view of a scene, in degrees. */
public record SceneCamera(double yaw, double pitch) {

    /** The view of a scene that gives no angles. */
    public static final SceneCamera DEFAULT = new SceneCamera(45, 30);
}
