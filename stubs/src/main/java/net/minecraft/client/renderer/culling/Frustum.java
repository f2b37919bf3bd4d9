// Stand-in for Minecraft's Frustum: the view volume; the stand-in's sees everything.
package net.minecraft.client.renderer.culling;

import org.joml.Matrix4f;

import net.minecraft.world.phys.AABB;

public class Frustum {
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {}

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        return true;
    }
}
