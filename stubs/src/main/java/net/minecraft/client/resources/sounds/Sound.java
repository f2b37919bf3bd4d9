// Stand-in for Minecraft's Sound: one sound file entry of a sound event (from sounds.json).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;
    private final int weight;
    private final boolean stream;

    /**
     * Volume and pitch are fixed numbers here; Minecraft's are sampled per play, and it also keeps
     * type, preload and attenuation distance.
     */
    public Sound(ResourceLocation location, float volume, float pitch, int weight, boolean stream) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.stream = stream;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** The file: sounds/&lt;path&gt;.ogg in the same namespace. */
    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public int getWeight() {
        return weight;
    }

    public boolean shouldStream() {
        return stream;
    }

    @Override
    public String toString() {
        return "Sound[" + location + "]";
    }
}
