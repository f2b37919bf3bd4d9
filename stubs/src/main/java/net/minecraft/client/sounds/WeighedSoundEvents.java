// Stand-in for Minecraft's WeighedSoundEvents: the weighted sound list of one sound event; draws a sound.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    /**
     * Holds plain sounds only; Minecraft's list also holds live event references drawn at play
     * time.
     */
    private final List<Sound> list = new ArrayList<>();
    @Nullable
    private final Component subtitle;

    public WeighedSoundEvents(ResourceLocation location, @Nullable String subtitle) {
        this.subtitle = subtitle == null ? null : Component.translatable(subtitle);
    }

    public int getWeight() {
        int total = 0;
        for (Sound s : list) total += s.getWeight();
        return total;
    }

    public Sound getSound(RandomSource random) {
        int total = getWeight();
        if (list.isEmpty() || total == 0) return SoundManager.EMPTY_SOUND;
        int pick = random.nextInt(total);
        for (Sound s : list) {
            pick -= s.getWeight();
            if (pick < 0) return s;
        }
        return SoundManager.EMPTY_SOUND;
    }

    public void addSound(Sound sound) {
        list.add(sound);
    }

    @Nullable
    public Component getSubtitle() {
        return subtitle;
    }
}
