// Stand-in for Minecraft's Vec2: a float x/y pair (e.g. rotations).
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0f, 0f);
    public static final Vec2 ONE = new Vec2(1f, 1f);
    public static final Vec2 UNIT_X = new Vec2(1f, 0f);
    public static final Vec2 NEG_UNIT_X = new Vec2(-1f, 0f);
    public static final Vec2 UNIT_Y = new Vec2(0f, 1f);
    public static final Vec2 NEG_UNIT_Y = new Vec2(0f, -1f);
    public static final Vec2 MAX = new Vec2(Float.MAX_VALUE, Float.MAX_VALUE);
    public static final Vec2 MIN = new Vec2(Float.MIN_VALUE, Float.MIN_VALUE);
    public final float x;
    public final float y;

    public Vec2(float x, float y) { this.x = x; this.y = y; }
    public Vec2 scale(float f) { return new Vec2(x * f, y * f); }
    public float dot(Vec2 o) { return x * o.x + y * o.y; }
    public Vec2 add(Vec2 o) { return new Vec2(x + o.x, y + o.y); }
    public Vec2 add(float f) { return new Vec2(x + f, y + f); }
    public boolean equals(Vec2 o) { return o != null && x == o.x && y == o.y; }
    public Vec2 normalized() { float l = length(); return l < 1.0E-4f ? ZERO : new Vec2(x / l, y / l); }
    public float length() { return (float) Math.sqrt(x * x + y * y); }
    public float lengthSquared() { return x * x + y * y; }
    public float distanceToSqr(Vec2 o) { float dx = o.x - x, dy = o.y - y; return dx * dx + dy * dy; }
    public Vec2 negated() { return new Vec2(-x, -y); }
    @Override public String toString() { return "(" + x + ", " + y + ")"; }
}
