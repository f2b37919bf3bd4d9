// Stand-in for Minecraft's ParticleTypes: vanilla particle types (registered into the particle registry).
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers only a subset of vanilla's particle types, and unlike vanilla's, these types carry no
 * codecs.
 */
public final class ParticleTypes {
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false) { });
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType ENCHANT = simple("enchant");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType WAX_ON = simple("wax_on");
    public static final SimpleParticleType WAX_OFF = simple("wax_off");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType CRIT = simple("crit");
    public static final SimpleParticleType GLOW = simple("glow");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType WITCH = simple("witch");
    public static final SimpleParticleType NOTE = simple("note");
    public static final SimpleParticleType FIREWORK = simple("firework");

    private ParticleTypes() { }

    private static SimpleParticleType simple(String name) { return register(name, new SimpleParticleType(false)); }
    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }
}
