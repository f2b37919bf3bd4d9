package io.github.sylelor.wirelessautomate.client.repairer.render;

/**
 * O tempo da corrida do reparo para o render: em jogo, com partial tick; em teste,
 * congelado com {@link #freezeForTests}.
 */
public final class RepairClock {
    /** Segundos fixos para os testes determinísticos, ou -1 para o tempo real. */
    public static double freezeForTests = -1.0;

    private RepairClock() {
    }

    /**
     * Any value of 0 or more freezes the clock; negative values mean real time.
     */
    public static boolean frozen() {
        return freezeForTests >= 0.0;
    }

    public static double seconds(long end, int total, long gameTime, float partialTick) {
        if (frozen()) {
            return freezeForTests;
        }
        // Adding the partial tick gives motion between ticks instead of per-tick steps.
        return RepairTimeline.seconds(end, total, (double) gameTime + partialTick);
    }
}
