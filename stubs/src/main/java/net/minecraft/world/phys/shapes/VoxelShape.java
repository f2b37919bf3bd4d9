// Stand-in for Minecraft's VoxelShape: a block shape as a union of boxes (block-local coordinates).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }
    public double min(Direction.Axis axis) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }
    public double max(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }
    public VoxelShape move(double x, double y, double z) { List<AABB> out = new ArrayList<>(); for (AABB a : boxes) out.add(a.move(x, y, z)); return new VoxelShape(out); }
    /**
     * Returns this unchanged; Minecraft merges the boxes into a simpler shape.
     */
    public VoxelShape optimize() { return this; }
    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) { for (AABB a : boxes) consumer.consume(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ); }
    /**
     * Unlike Minecraft, a start point inside the shape is never returned as an inside hit, and the
     * face comes from the hit's offset from the box centre.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 o = from.subtract(pos.getX(), pos.getY(), pos.getZ()), e = to.subtract(pos.getX(), pos.getY(), pos.getZ());
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB a : boxes) {
            Optional<Vec3> hit = a.clip(o, e);
            if (hit.isPresent() && hit.get().distanceToSqr(o) < bestDist) {
                Vec3 h = hit.get();
                bestDist = h.distanceToSqr(o);
                Vec3 c = a.getCenter();
                Direction face = Direction.getNearest((h.x - c.x) / a.getXsize(), (h.y - c.y) / a.getYsize(), (h.z - c.z) / a.getZsize());
                best = new BlockHitResult(h.add(pos.getX(), pos.getY(), pos.getZ()), face, pos, false);
            }
        }
        return best;
    }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
