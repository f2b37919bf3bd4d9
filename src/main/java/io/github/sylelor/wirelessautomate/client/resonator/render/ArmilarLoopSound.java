/*
 * A looping block sound that starts silent and eases toward targets. drive sets the target volume
 * and pitch and cancels a pending end. fadeOut sets the target volume to zero and marks the sound
 * as ending. On each tick, volume and pitch move by at most one step toward their targets, and the
 * sound stops once it is ending and nearly silent. halt stops it immediately.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/** Loop ambiental do estágio com fade de volume e de altura. */
final class ArmilarLoopSound extends AbstractTickableSoundInstance {

    // Passos máximos por tick do fade de volume e de altura
    static final float VOLUME_STEP = 0.04f;
    /**
     * At these steps, volume takes 25 ticks to go from 0 to 1, while pitch moves only 0.12 per
     * second at 20 ticks per second.
     */
    static final float PITCH_STEP = 0.006f;

    private static final float SILENT = 0.0005f;

    long startedAt;
    private float targetVolume;
    private float targetPitch;
    private boolean ending;

    ArmilarLoopSound(SoundEvent event, double x, double y, double z, float pitch) {
        super(event, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.looping = true;
        this.delay = 0;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = 0;
        this.pitch = pitch;
        this.targetPitch = pitch;
    }

    @Override
    public boolean canStartSilent() {
        // The sound is created at volume zero, so it must be allowed to start silent or it would
        // not play.
        return true;
    }

    void drive(float volume, float pitch) {
        this.targetVolume = volume;
        this.targetPitch = pitch;
        this.ending = false;
    }

    void fadeOut() {
        this.targetVolume = 0;
        this.ending = true;
    }

    /** Para sem fade. */
    void halt() {
        this.volume = 0;
        stop();
    }

    @Override
    public void tick() {
        // For example, volume 0.5 with target 0.1 becomes 0.46 on this tick.
        volume += Mth.clamp(targetVolume - volume, -VOLUME_STEP, VOLUME_STEP);
        pitch += Mth.clamp(targetPitch - pitch, -PITCH_STEP, PITCH_STEP);
        // The end is checked only after the fade, so a drive call before the volume reaches SILENT
        // keeps the loop alive.
        if (ending && volume <= SILENT) {
            stop();
        }
    }
}
