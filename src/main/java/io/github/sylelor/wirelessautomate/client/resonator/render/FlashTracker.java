package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.resonator.ChamberView;

import java.util.Arrays;

/**
 * Detecta o fim da recarga (borda descendente de {@link ArmilarRecharge}) e
 * agenda o flash da janela.
 */
final class FlashTracker {
    static final int FLASH_TICKS = 14;
    /**
     * Half of MIN_VALUE, so gameTime - NEVER cannot overflow.
     */
    private static final long NEVER = Long.MIN_VALUE / 2;

    private long[] flashAt = new long[0];
    private int rechargingPrev;
    private int flashFired;

    /** Acompanha o que a logica de recarga enxerga, sem antecipar nada. */
    void onView(ChamberView view, byte[] chambers, long gameTime) {
        // A change in chamber count resets all state. The int masks hold at most 32 chambers.
        if (flashAt.length != chambers.length) {
            flashAt = new long[chambers.length];
            Arrays.fill(flashAt, NEVER);
            rechargingPrev = 0;
            flashFired = 0;
        }

        int now = 0;
        for (int i = 0; i < chambers.length; i++) {
            if (ArmilarRecharge.isRecharging(i, chambers, view)) {
                now |= 1 << i;
            }
        }
        // Nothing changed, so there is no falling edge to handle.
        if (now == rechargingPrev) {
            return;
        }
        for (int i = 0; i < chambers.length; i++) {
            int bit = 1 << i;
            // Falling edge with no early flash already fired, for chamber codes 1 or 2 only.
            if ((rechargingPrev & bit) != 0 && (now & bit) == 0
                    && (flashFired & bit) == 0
                    && (chambers[i] == 1 || chambers[i] == 2)) {
                flashAt[i] = gameTime;   // a recarga acabou
            }
        }
        // flashFired mantem a memoria dos flashes adiantados para os bits ainda
        // recarregando; so os terminais saem dela.
        flashFired &= now;
        rechargingPrev = now;
    }

    /** Adianta o flash para o instante em que o progresso chega ao fim. */
    void tick(ChamberView view, byte[] chambers, long gameTime) {
        for (int i = 0; i < chambers.length; i++) {
            int bit = 1 << i;
            // Fires as soon as progress reaches 1 and marks flashFired, so the later falling edge
            // in onView does not restart the flash.
            if ((rechargingPrev & bit) != 0 && (flashFired & bit) == 0
                    && ArmilarRecharge.progress(i, chambers, gameTime, view) >= 1.0) {
                flashAt[i] = gameTime;
                flashFired |= bit;
            }
        }
        for (int i = 0; i < flashAt.length; i++) {
            // After FLASH_TICKS the slot is cleared and flash returns -1 again.
            if (flashAt[i] != NEVER && gameTime - flashAt[i] >= FLASH_TICKS) {
                flashAt[i] = NEVER;
            }
        }
    }

    /** 0..1 no flash, -1 fora dele. */
    float flash(int chamber, long gameTime, float partialTick) {
        // For example, 7 ticks in plus 0.5 partial gives 7.5 / 14, about 0.54. The value stays
        // below 1 because tick clears the slot at 14.
        return chamber < flashAt.length && flashAt[chamber] != NEVER
                ? (gameTime - flashAt[chamber] + partialTick) / FLASH_TICKS
                : -1f;
    }
}
