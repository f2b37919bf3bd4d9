package io.github.sylelor.wirelessautomate.client.fx;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Per-frame camera snapshot. begin() must run before jobs read it.
 */
public final class FxContext {
    /** Camera world position. */
    public double camX;
    public double camY;
    public double camZ;

    /** Screen-right / screen-up unit vectors (world space) for billboards. */
    public float rx;
    public float ry;
    public float rz;
    public float ux;
    public float uy;
    public float uz;

    /** Copied so jobs can project world points to NDC without chasing the camera. */
    public final Matrix4f modelView = new Matrix4f();
    public final Matrix4f projection = new Matrix4f();

    public float partialTick;
    public long gameTime;

    /**
     * Shared scratch vector, so ndc() must not run concurrently on one context.
     */
    private final Vector4f clip = new Vector4f();

    public void begin(Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick, long gameTime) {
        this.camX = camera.getPosition().x;
        this.camY = camera.getPosition().y;
        this.camZ = camera.getPosition().z;
        Vector3f left = camera.getLeftVector();
        // the negated left vector points to screen right
        this.rx = -left.x();
        this.ry = -left.y();
        this.rz = -left.z();
        Vector3f up = camera.getUpVector();
        this.ux = up.x();
        this.uy = up.y();
        this.uz = up.z();
        this.modelView.set(modelView);
        this.projection.set(projection);
        this.partialTick = partialTick;
        this.gameTime = gameTime;
    }

    /** Refreshes the matrices without touching the billboard basis. */
    void copyMatrices(Matrix4f modelView, Matrix4f projection) {
        this.modelView.set(modelView);
        this.projection.set(projection);
    }

    /** Point -> NDC xy; writes zeros when clip w is not positive. */
    public void ndc(float x, float y, float z, float[] out) {
        clip.set(x, y, z, 1f);
        modelView.transform(clip);
        projection.transform(clip);
        // w at or below 1e-6 means the point is on or behind the camera plane. The zeros it writes
        // look the same as a point at screen centre.
        if (clip.w > 1.0e-6f) {
            out[0] = clip.x / clip.w;
            out[1] = clip.y / clip.w;
        } else {
            out[0] = 0f;
            out[1] = 0f;
        }
    }
}
