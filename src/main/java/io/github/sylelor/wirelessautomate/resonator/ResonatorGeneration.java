package io.github.sylelor.wirelessautomate.resonator;

/**
 * One generation tick into the core's buffer, advancing the wear meter on the intended rate
 * either way.
 */
public final class ResonatorGeneration {

    private ResonatorGeneration() {}

    /** Formed and actually producing. */
    static boolean generates(ResonanceCoreBlockEntity core) {
        return core.formed() && core.generationPerTick() > 0;
    }

    /**
     * One tick; returns whether an empty, starved buffer just received energy. Wear advances
     * whether or not anything fit.
     */
    static boolean tick(ResonanceCoreBlockEntity core) {
        // Wear is fed the intended rate even when the buffer is full and nothing moves.
        long perTick = core.generationPerTick();
        if (perTick <= 0 || !core.formed()) {
            return false;
        }
        long stored = core.energy();
        // Example: perTick 100, capacity 1000, stored 950 gives moved 50, and wear gets (50, 100).
        long moved = Math.min(perTick, core.capacity() - stored);
        if (moved <= 0) {
            core.wear().add(0, perTick);
            return false;
        }
        core.wear().add(moved, perTick);
        core.addEnergy(moved);
        // takeStarved is called only when the buffer was empty before this tick.
        return stored == 0 && core.takeStarved();
    }

    /** Generates and notifies the ports when the buffer refilled from empty. */
    public static void tickAndNotify(ResonanceCoreBlockEntity core) {
        if (tick(core)) {
            core.notifyPorts(true, false);
        }
    }
}
