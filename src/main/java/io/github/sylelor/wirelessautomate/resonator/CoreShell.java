package io.github.sylelor.wirelessautomate.resonator;

import net.minecraft.nbt.CompoundTag;

/**
 * The scanned shape: whether a tuner is present, the port counts, and when
 * the formation was recorded as formed.
 */
final class CoreShell {
    private boolean hasTuner;
    private int energyPorts;
    private int crystalPorts;
    private long formedAt = -1;

    /**
     * Applies a fresh scan result; true on change. While not formed, the
     * formation time follows the game clock.
     */
    boolean set(boolean hasTuner, int energyPorts, int crystalPorts, boolean formed, long gameTime) {
        // Only the shape fields are compared. The formation time is handled below.
        boolean changed = this.hasTuner != hasTuner
                || this.energyPorts != energyPorts
                || this.crystalPorts != crystalPorts;
        this.hasTuner = hasTuner;
        this.energyPorts = energyPorts;
        this.crystalPorts = crystalPorts;
        if (!formed) {
            // While unformed, the time follows the clock, so it holds the last unformed tick once
            // the formation forms. Every unformed call reports a change.
            formedAt = gameTime;
            changed = true;
        } else if (formedAt < 0) {
            formedAt = 0; // formed before any time was recorded
            changed = true;
        }
        return changed;
    }

    boolean hasTuner() { return hasTuner; }
    int energyPorts() { return energyPorts; }
    int crystalPorts() { return crystalPorts; }
    long formedAt() { return formedAt; }

    void save(CompoundTag tag) {
        tag.putBoolean("has_tuner", hasTuner);
        tag.putInt("energy_ports", energyPorts);
        tag.putInt("crystal_ports", crystalPorts);
        tag.putLong("formed_at", formedAt);
    }

    void load(CompoundTag tag) {
        hasTuner = tag.getBoolean("has_tuner");
        // Negative stored counts load as zero.
        energyPorts = Math.max(0, tag.getInt("energy_ports"));
        crystalPorts = Math.max(0, tag.getInt("crystal_ports"));
        // a save without a formation time starts unrecorded
        formedAt = tag.contains("formed_at") ? tag.getLong("formed_at") : -1;
    }
}
