// Stand-in for Minecraft's ParticleOptions: the parameters of one particle spawn.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
