// Stand-in for Minecraft's SoundType: a block's sound set (named; sounds are not played).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST_CLUSTER = new SoundType(1.0F, 1.0F);
    public static final SoundType NETHERITE_BLOCK = new SoundType(1.0F, 1.0F);
    public static final SoundType COPPER = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE = new SoundType(1.0F, 1.0F);
    public static final SoundType LANTERN = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F);
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F);
    public static final SoundType HEAVY_CORE = new SoundType(1.0F, 1.0F);
    public static final SoundType CALCITE = new SoundType(1.0F, 1.0F);
    public static final SoundType TUFF = new SoundType(1.0F, 1.0F);

    public final float volume;
    public final float pitch;

    /**
     * Only volume and pitch are kept; Minecraft's SoundType also holds break, step, place, hit and
     * fall sounds, which this stub lacks.
     */
    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
}
