// Stand-in for Minecraft's DustParticleOptions: coloured dust particle parameters.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/**
 * Unlike vanilla, these options carry no codec or stream codec.
 */
public class DustParticleOptions implements ParticleOptions {
    public static final DustParticleOptions REDSTONE = new DustParticleOptions(new Vector3f(1f, 0f, 0f), 1f);
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) { this.color = color; this.scale = Math.max(0.01f, Math.min(4f, scale)); }
    public Vector3f getColor() { return color; }
    public float getScale() { return scale; }
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
