// Stand-in for Minecraft's VertexSorting: a named sort key for translucent quads (nothing is sorted).
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = v -> -v.lengthSquared();
    VertexSorting ORTHOGRAPHIC_Z = v -> -v.z();

    float apply(Vector3f centroid);
}
