// Stand-in for Minecraft's Shapes: factory and union of VoxelShapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    public static final double EPSILON = 1.0E-7;

    private Shapes() { }

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < EPSILON || y2 - y1 < EPSILON || z2 - z1 < EPSILON) return EMPTY;
        if (x1 == 0 && y1 == 0 && z1 == 0 && x2 == 1 && y2 == 1 && z2 == 1) return BLOCK;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    public static VoxelShape create(AABB a) { return create(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ); }
    /**
     * Joins by appending the other shape's boxes, so overlapping boxes stay separate in toAabbs;
     * Minecraft computes a true boolean union of the two shapes.
     */
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        List<AABB> all = new ArrayList<>(a.toAabbs());
        all.addAll(b.toAabbs());
        return new VoxelShape(all);
    }
    public static VoxelShape or(VoxelShape first, VoxelShape... others) { VoxelShape s = first; for (VoxelShape o : others) s = or(s, o); return s; }

    @FunctionalInterface
    public interface DoubleLineConsumer { void consume(double x1, double y1, double z1, double x2, double y2, double z2); }
}
