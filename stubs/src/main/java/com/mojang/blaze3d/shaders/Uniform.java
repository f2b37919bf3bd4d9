// Stand-in for Minecraft's shader Uniform: keeps the last value set; nothing goes to GL.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class Uniform {
    private final String name;
    private final float[] floats = new float[16];
    private final int[] ints = new int[4];

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A plain array here, where Minecraft hands out a FloatBuffer; the array is returned directly,
     * not copied.
     */
    public float[] getFloatBuffer() {
        return floats;
    }

    public int[] getIntBuffer() {
        return ints;
    }

    public void set(float x) {
        floats[0] = x;
    }

    public void set(float x, float y) {
        floats[0] = x;
        floats[1] = y;
    }

    public void set(float x, float y, float z) {
        set(x, y);
        floats[2] = z;
    }

    public void set(float x, float y, float z, float w) {
        set(x, y, z);
        floats[3] = w;
    }

    public void set(Vector3f v) {
        set(v.x, v.y, v.z);
    }

    public void set(Vector4f v) {
        set(v.x, v.y, v.z, v.w);
    }

    public void set(int x) {
        ints[0] = x;
    }

    public void set(int x, int y) {
        ints[0] = x;
        ints[1] = y;
    }

    public void set(float[] values) {
        System.arraycopy(values, 0, floats, 0, Math.min(values.length, floats.length));
    }

    public void set(Matrix4f m) {
        m.get(floats);
    }

    public void set(Matrix3f m) {
        m.get(floats);
    }

    public void upload() {}
}
