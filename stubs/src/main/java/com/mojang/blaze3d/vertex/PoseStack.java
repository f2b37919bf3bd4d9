// Stand-in for Minecraft's PoseStack: a real stack of pose/normal matrices (JOML).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose p = poses.getLast();
        p.pose.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0.0F || y < 0.0F || z < 0.0F) p.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        } else {
            p.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void mulPose(Quaternionf q) {
        Pose p = poses.getLast();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }

    public void rotateAround(Quaternionf q, float x, float y, float z) {
        Pose p = poses.getLast();
        p.pose.rotateAround(q, x, y, z);
        p.normal.rotate(q);
    }

    public void mulPose(Matrix4f m) {
        Pose p = poses.getLast();
        p.pose.mul(m);
        p.normal.mul(new Matrix3f(m).invert().transpose());
    }

    public void pushPose() {
        Pose p = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    public void popPose() {
        if (poses.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public boolean clear() {
        return poses.size() == 1;
    }

    public void setIdentity() {
        Pose p = poses.getLast();
        p.pose.identity();
        p.normal.identity();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Vector3f transformNormal(Vector3f v, Vector3f dest) {
            return transformNormal(v.x, v.y, v.z, dest);
        }

        /**
         * This stub always normalizes here; Minecraft's PoseStack skips normalizing while only
         * translations, rotations and uniform scales have been applied.
         */
        public Vector3f transformNormal(float x, float y, float z, Vector3f dest) {
            return normal.transform(x, y, z, dest).normalize();
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }
}
