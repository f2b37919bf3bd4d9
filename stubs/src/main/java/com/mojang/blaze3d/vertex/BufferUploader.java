// Stand-in for Minecraft's BufferUploader: draws nothing, closes the mesh.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }

    public static void draw(MeshData mesh) {
        mesh.close();
    }

    public static void reset() {}
}
