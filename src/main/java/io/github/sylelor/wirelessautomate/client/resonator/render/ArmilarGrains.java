package io.github.sylelor.wirelessautomate.client.resonator.render;

/** Grãos em migração a partir de uma cristalina, com idade limitada. */
final class ArmilarGrains {

    static final int MAX = 4;
    static final int TICKS = 33; // ~1,6 s a 20 tps

    private static final double SPAWN_PER_TICK = 0.10;

    private final boolean[] alive = new boolean[MAX];
    private final int[] chamber = new int[MAX];
    private final int[] age = new int[MAX];
    private double clock;

    /**
     * Avança um tick. Grão termina pela idade ou quando sua cristalina deixa de existir.
     *
     * <p>Devolve se nasceu grão novo agora.
     */
    boolean tick(int targetChamber, int chamberCount) {
        boolean born = false;
        // Sem cristalina alvo o relógio não avança e nada nasce.
        clock += targetChamber < 0 ? 0 : SPAWN_PER_TICK;
        if (clock > 1.0) {
            clock -= 1.0;
            // If all MAX slots are busy, this spawn is lost but the clock still spends its unit.
            int g = free();
            if (g >= 0 && targetChamber >= 0) {
                alive[g] = true;
                chamber[g] = targetChamber;
                age[g] = 0;
                born = true;
            }
        }
        for (int g = 0; g < MAX; g++) {
            // Cristalina que some leva o grão consigo.
            if (alive[g] && chamber[g] >= chamberCount) alive[g] = false;
            if (!alive[g]) continue;
            age[g]++;
            // Live grains keep age 1..32, so progress stays below 1 while alive.
            if (age[g] >= TICKS) alive[g] = false;
        }
        return born;
    }

    private int free() {
        for (int g = 0; g < MAX; g++) {
            if (!alive[g]) return g;
        }
        return -1;
    }

    boolean alive(int g) {
        return alive[g];
    }

    int chamber(int g) {
        return chamber[g];
    }

    /** Progresso 0..1 pela idade do grão. */
    double progress(int g) {
        return age[g] / (double) TICKS;
    }
}
